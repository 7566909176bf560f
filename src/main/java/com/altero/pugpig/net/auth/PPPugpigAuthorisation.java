/*
 * A publisher account provider whose state (user, token, subscription state, shared credentials)
 * lives in UserDefaults under keys scoped by the configured endpoint, so entries with different
 * endpoints keep separate accounts. signIn, updateSubscriptionStateIfPossible and
 * requestCredentialsForProductIdentifier all go through callMethod, which builds a form from the
 * named parameters, sends it with AsynchronousDownloader and parses the reply as XML. A successful
 * sign-in stores the token, posts KGAuthChangeNotification and then checks the subscription. The
 * subscription check signs out on an error reply, and posts a change only when the state or the
 * shared credentials differ. isSubscriber reads only stored state, so it reflects the last check.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Publisher account provider (sign in, subscription check, edition credentials) from the
 * "Authorisation" config.
 * The entry names the publisher's service ("Endpoint", each method's path under it in "Methods",
 * the parameter names in "Parameters", "Should POST"), the provider's "Name" and the category
 * scheme ("Key") under which editions give their product ids. Answers are XML: a sign-in answers
 * {@code <token>}, a subscription check {@code <subscription state="active">} (optionally with the
 * {@code <credentials>} shared by every feed of the host), an edition {@code <credentials>} with
 * userid / password or headers; a refusal {@code <error status=".." message=".."/>}.
 */
public class PPPugpigAuthorisation implements Authorisation {
    /**
     * Codes passed to AuthError; -1 is also the fallback for any credentials refusal other than
     * SubscriptionExpired.
     */
    static final int PPAuthErrorUnknown = -1;
    static final int PPAuthErrorNetworkFailure = -2;
    static final int PPAuthErrorSubscriptionExpired = -4;
    static final int PPAuthErrorSignIn = -7;
    static final int PPAuthErrorNoInternetConnection = -9;

    /**
     * Read afresh on every call; nothing from it is copied into fields.
     */
    private final Dictionary config;

    public PPPugpigAuthorisation(Dictionary config) {
        this.config = config;
    }

    public String name() {
        return (String) config.objectForKey("Name");
    }

    /** Where this account's state is kept: one set of keys per service endpoint. */
    private String defaultsKey(String key) {
        // E.g. an endpoint E gives keys such as "PPPugpigAuthorisation.E.token"; the same key
        // names under another endpoint belong to a different account.
        return "PPPugpigAuthorisation." + config.objectForKey("Endpoint") + "." + key;
    }

    private String stored(String key) {
        // A new UserDefaults is made for each access; this object keeps no copy of the values.
        return new UserDefaults().stringForKey(defaultsKey(key));
    }

    private void store(String value, String key) {
        UserDefaults defaults = new UserDefaults();
        // Each write is followed by synchronize, so every store call persists on its own.
        defaults.setObject(value, defaultsKey(key));
        defaults.synchronize();
    }

    public String token() {
        return stored("token");
    }

    public String userName() {
        return stored("user");
    }

    public boolean hasLoggedIn() {
        // Being signed in means only that a token is stored; no user name is needed, e.g. a token
        // from handleExternalUri alone counts.
        return token() != null;
    }

    /** The account's subscription is active, as the service last said. */
    public boolean isSubscriber() {
        // Compared case-insensitively, so "Active" counts; a state left stored while signed out is
        // ignored.
        return hasLoggedIn() && "active".equalsIgnoreCase(stored("subscriptionState"));
    }

    /** The "user:pass" this account shares for every feed of its host, or null. */
    public String globalAuthCredentials() {
        return hasLoggedIn() ? stored("globalCredentials") : null;
    }

    /** What the pages and analytics may know of the signed-in user, or null when signed out. */
    public Dictionary userInfo() {
        if (!hasLoggedIn()) {
            return null;
        }
        Dictionary info = new Dictionary();
        info.setObject(userName(), "user");
        info.setObject(stored("subscriptionState"), "subscription_state");
        return info;
    }

    /** One device id for every provider, made on first use. */
    static String deviceId() {
        // Kept under one global key rather than defaultsKey, so every account and both store
        // providers send the same id.
        UserDefaults defaults = new UserDefaults();
        String deviceId = defaults.stringForKey("PPDeviceID");
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            defaults.setObject(deviceId, "PPDeviceID");
            defaults.synchronize();
        }
        return deviceId;
    }

    /**
     * The config's "Parameters" may rename any request field; e.g. with no entry for "User" the
     * field is sent as "username".
     */
    private String parameterName(String parameter, String defaultName) {
        Dictionary parameters = (Dictionary) config.objectForKey("Parameters");
        String name = (parameters != null) ? (String) parameters.objectForKey(parameter) : null;
        return (name != null) ? name : defaultName;
    }

    /**
     * Calls one of the service's methods with the parameters (named by "Parameters"), posted as a
     * form or sent in the query as "Should POST" says; the answer is handed on parsed, or with the
     * error that stopped it.
     */
    private void callMethod(String method, Map<String, String> parameters, final MethodCompletionHandler handler) {
        // Looks up the method's path under "Methods" by its name (e.g. "Sign In") and builds its
        // URL with the endpoint as base.
        Dictionary methods = (Dictionary) config.objectForKey("Methods");
        URL endpoint = URLUtils.URLWithString((String) config.objectForKey("Endpoint"));
        URL url = URLUtils.URLWithString((String) methods.objectForKey(method), endpoint);

        StringBuilder form = new StringBuilder();
        try {
            // Fields are percent-encoded in the map's order, which the callers' LinkedHashMaps
            // keep, and a null value goes as empty; e.g. {username="a b", password=null} becomes
            // "username=a+b&password=".
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameter.getValue() != null ? parameter.getValue() : "", "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
        }

        // Only an explicit true posts; a missing key sends the form as a GET query.
        Boolean shouldPost = (Boolean) config.objectForKey("Should POST");
        URLRequest request;
        if (shouldPost != null && shouldPost) {
            request = new URLRequest(url);
            request.setHTTPMethod("POST");
            request.setHTTPHeaderField("Content-Type", "application/x-www-form-urlencoded");
            // getBytes() uses the default charset, but the form is plain ASCII by now because
            // URLEncoder escaped everything else.
            request.setHTTPBody(form.toString().getBytes());
        } else {
            // Joins with "?", or with "&" when the path already has a query; e.g. "/login?v=2"
            // becomes "/login?v=2&username=...".
            request = new URLRequest(URLUtils.URLWithString(url.toExternalForm() + (url.getQuery() == null ? "?" : "&") + form));
        }
        // Logs url, not the request's URL, so the GET parameters stay out of the log.
        PPLog.Log("PPPugpigAuthorisation: %s %s", request.HTTPMethod(), url);

        new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception exception) {
                XMLDOMParser parser = null;
                // A transport exception or a missing body leaves the parser null, which every
                // caller treats as a failed call; the exception goes along as the cause.
                if (data != null && exception == null) {
                    parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
                }
                handler.run(parser, exception);
            }
        });
    }

    /**
     * Gets the parsed reply, or null with the exception (itself possibly null) when no usable body
     * arrived.
     */
    private interface MethodCompletionHandler {
        void run(XMLDOMParser answer, Exception exception);
    }

    /**
     * Turns empty query results into null, so a missing element and an empty one are handled
     * alike.
     */
    private static String nonEmpty(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Signs in with the user's name and password. The handler gets null on success, else the
     * error (code -7 for refused or missing credentials, -9 offline, -2 when the service cannot be
     * reached) with the service's message when it gave one.
     */
    public void signIn(final String user, String password, final RunnableWithError handler) {
        // These checks fail before any request is sent, yet still go through signInFailed, so they
        // are logged and tracked like a refusal.
        if (user == null || user.trim().isEmpty()) {
            signInFailed(new AuthError(PPAuthErrorSignIn,
                    StringUtils.getLocalizedString("pugpig_auth_error_no_username", "Please enter your user name."), null, false), handler);
            return;
        }
        if (!NetworkReachability.isNetworkReachable()) {
            signInFailed(new AuthError(PPAuthErrorNoInternetConnection,
                    StringUtils.getLocalizedString("pugpig_auth_error_no_connection", "There is no internet connection."), null, false), handler);
            return;
        }

        Map<String, String> parameters = new LinkedHashMap<String, String>();
        // The user name is trimmed both here and when stored, so " ann " signs in and is
        // remembered as "ann"; the password is sent as given.
        parameters.put(parameterName("User", "username"), user.trim());
        parameters.put(parameterName("Password", "password"), password);
        parameters.put(parameterName("Device ID", "uuid"), deviceId());
        callMethod("Sign In", parameters, new MethodCompletionHandler() {
            @Override
            public void run(XMLDOMParser answer, Exception exception) {
                // The HTTP status is not examined; only whether a reply parsed, and then its XML
                // content, decide the outcome.
                if (answer == null) {
                    signInFailed(new AuthError(PPAuthErrorNetworkFailure,
                            StringUtils.getLocalizedString("pugpig_auth_error_network", "The sign in service could not be reached."), exception, false), handler);
                    return;
                }
                // A reply with no non-empty /token is a refusal; its /error/@message, when
                // present, replaces the default text.
                String token = nonEmpty(answer.stringFromQuery("/token"));
                if (token == null) {
                    String message = nonEmpty(answer.stringFromQuery("/error/@message"));
                    signInFailed(new AuthError(PPAuthErrorSignIn, (message != null) ? message
                            : StringUtils.getLocalizedString("pugpig_auth_error_signin", "Your user name or password was not accepted."), null, false), handler);
                    return;
                }
                // The token is stored before the notification, so observers reading hasLoggedIn
                // see the new account; the subscription check then starts, and handler.run(null)
                // does not wait for it.
                store(user.trim(), "user");
                store(token, "token");
                KGAnalyticsManager.sharedInstance().trackLogin();
                NotificationCenter.postNotification("KGAuthChangeNotification", PPPugpigAuthorisation.this);
                updateSubscriptionStateIfPossible();
                handler.run(null);
            }
        });
    }

    public interface RunnableWithError {
        void run(AuthError error);
    }

    /**
     * The single exit for every sign-in failure: log, analytics, then the caller's handler.
     */
    private void signInFailed(AuthError error, RunnableWithError handler) {
        PPLog.Log("PPPugpigAuthorisation: sign in failed: %s %s", error.code(), error.getMessage());
        KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
        handler.run(error);
    }

    /** Forgets the account's token, subscription state and shared credentials. */
    public void signOut() {
        // Logout is tracked only for a signed-in account, but the keys are cleared and the change
        // is posted either way.
        if (hasLoggedIn()) {
            KGAnalyticsManager.sharedInstance().trackLogout();
        }
        UserDefaults defaults = new UserDefaults();
        for (String key : new String[]{"user", "token", "subscriptionState", "globalCredentials"}) {
            defaults.remove(defaultsKey(key));
        }
        defaults.synchronize();
        NotificationCenter.postNotification("KGAuthChangeNotification", this);
    }

    /**
     * Asks the service whether the signed-in account's subscription is active (and for the
     * credentials it shares for the host); a change is announced as an auth change.
     */
    public void updateSubscriptionStateIfPossible() {
        // Does nothing when signed out or offline, and there is no callback to report it.
        if (!hasLoggedIn() || !NetworkReachability.isNetworkReachable()) {
            return;
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put(parameterName("Token", "token"), token());
        parameters.put(parameterName("Device ID", "uuid"), deviceId());
        callMethod("Verify Subscription", parameters, new MethodCompletionHandler() {
            @Override
            public void run(XMLDOMParser answer, Exception exception) {
                // hasLoggedIn is checked again because the account may have signed out while the
                // request ran; a failed call keeps the last known state.
                if (answer == null || !hasLoggedIn()) {
                    return;
                }
                // Any error status means the token was refused; signOut clears every key and posts
                // the change itself.
                if (nonEmpty(answer.stringFromQuery("/error/@status")) != null) {
                    signOut(); // the service refuses the token
                    return;
                }
                String state = nonEmpty(answer.stringFromQuery("/subscription/@state"));
                String user = nonEmpty(answer.stringFromQuery("/subscription/credentials/userid"));
                String password = nonEmpty(answer.stringFromQuery("/subscription/credentials/password"));
                // Shared credentials need both parts; e.g. userid "u" with no password stores
                // null, which clears any earlier credentials.
                String credentials = (user != null && password != null) ? user + ":" + password : null;
                // Compared before storing, so the notification fires only on a real change; e.g.
                // "active" again with the same credentials stays silent.
                boolean changed = !equal(state, stored("subscriptionState")) || !equal(credentials, stored("globalCredentials"));
                store(state, "subscriptionState");
                store(credentials, "globalCredentials");
                if (changed) {
                    NotificationCenter.postNotification("KGAuthChangeNotification", PPPugpigAuthorisation.this);
                }
            }
        });
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Signs in with a token handed over by link (the publisher's web sign-in): a "token" query
     * parameter, for this provider when "provider" names it or names none.
     */
    public boolean handleExternalUri(Uri uri) {
        // An empty token counts as none; with no provider parameter every account accepts the
        // link, so the first account PPPurchasesManager asks takes it.
        String token = nonEmpty(uri.getQueryParameter("token"));
        String provider = uri.getQueryParameter("provider");
        if (token == null || (provider != null && !provider.equalsIgnoreCase(name()))) {
            return false;
        }
        // Only the token is stored here; userName() keeps any earlier value or stays null.
        store(token, "token");
        NotificationCenter.postNotification("KGAuthChangeNotification", this);
        updateSubscriptionStateIfPossible();
        return true;
    }

    @Override
    public String key() {
        String key = (String) config.objectForKey("Key");
        return (key != null) ? key : "http://schema.pugpig.com/productid/pugpig";
    }

    /** An active subscription opens every edition this provider sells. */
    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // The product id itself is not checked: any non-null id counts once the account is an
        // active subscriber.
        return productIdentifier != null && isSubscriber();
    }

    /** Asks the service for the credentials that download the edition, with the account's token. */
    @Override
    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler completionHandler) {
        // A signed-out account answers at once with a sign-in error and sends no request.
        if (!hasLoggedIn()) {
            completionHandler.run(productIdentifier, null, null, null, new AuthError(PPAuthErrorSignIn));
            return;
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put(parameterName("Token", "token"), token());
        parameters.put(parameterName("Product ID", "product_id"), productIdentifier);
        parameters.put(parameterName("Device ID", "uuid"), deviceId());
        callMethod("Edition Credentials", parameters, new MethodCompletionHandler() {
            @Override
            public void run(XMLDOMParser answer, Exception exception) {
                if (answer == null) {
                    completionHandler.run(productIdentifier, null, null, null, new AuthError(PPAuthErrorNetworkFailure, null, exception, false));
                    return;
                }
                String user = nonEmpty(answer.stringFromQuery("/credentials/userid"));
                String password = nonEmpty(answer.stringFromQuery("/credentials/password"));
                // Each /credentials/header element becomes one entry, keyed by its name attribute.
                Dictionary headers = answer.dictionaryFromQuery("/credentials/header", "@name");
                // Success needs a full user and password pair or at least one header; e.g. a
                // userid alone with no headers falls through to the error path.
                if ((user != null && password != null) || (headers != null && headers.count() > 0)) {
                    completionHandler.run(productIdentifier, user, password, headers, null);
                    return;
                }
                // The error may sit inside credentials or at the root, and the inner one is
                // preferred; only SubscriptionExpired, in any case, maps to -4, and anything else,
                // including no status, maps to -1.
                String status = answer.stringFromQuery("/credentials/error/@status");
                if (status == null) {
                    status = answer.stringFromQuery("/error/@status");
                }
                int code = "SubscriptionExpired".equalsIgnoreCase(status) ? PPAuthErrorSubscriptionExpired : PPAuthErrorUnknown;
                String message = answer.stringFromQuery("/credentials/error/@message");
                if (message == null) {
                    message = answer.stringFromQuery("/error/@message");
                }
                completionHandler.run(productIdentifier, null, null, null, new AuthError(code, message, null, false));
            }
        });
    }
}
