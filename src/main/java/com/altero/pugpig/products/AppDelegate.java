/*
 * Central application delegate: its one-time init sets up crash tracking, URL scheme handlers,
 * document types and the configuration-driven push, analytics and command-URL providers, then
 * requests the OPDS feed for the active endpoint. Deep links and internal URIs are routed to
 * screens, and every screen change first trims a weak-referenced activity stack down to an allowed
 * set of classes and finishes the rest. Most settings and bookkeeping live in UserDefaults, with
 * in-memory caches for the endpoint, forced country code and opened dates. Font size and night
 * mode changes go through a keyed queue that applies one change every 0.5 s. Several methods are
 * run by name through notifications or delayed selectors, so their names are part of how the class
 * works.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.net.analytics.AnswersAnalytics;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.analytics.KGLogAnalytics;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.EPUBDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.net.documenttype.OPFPackageDocumentType;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.userdetailscapture.UserCaptureRulesManager;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPDummyStreamHandler;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The observer and delayed-call methods are named only as strings (authChangeNotification,
 * feedChangedNotification, onResume, onPause, finishReset, pickEndpoint, clearAllDocuments,
 * finishedLoadingOPDS, refreshDocuments, updateRefreshedAgoLabel, processPagedDocTaskQueue,
 * showApplicationUpdateRequestImpl), so renaming any of them without changing those strings stops
 * the call.
 */
public class AppDelegate implements ApplicationDelegate {

    /**
     * Written by updateRefreshedAgoLabel only when non-null; updateCurrentDocument sets it back to
     * null so a label from a closed screen is no longer updated.
     */
    public TextView refreshedAgoLabel;
    /**
     * Read from config in init; it decides which branch returnToDocumentPicker takes and whether
     * feed changes and document opens stamp the last-updated time.
     */
    public boolean hasDocumentPicker;
    /**
     * One-shot flag: the OPDS callback clears it once it has scheduled the auto-open, and init and
     * finishReset set it again from config.
     */
    public boolean shouldAutomaticallyOpenDocument;
    /**
     * Built by configurePushProvider; configureAnalyticsProviders only adds the user-capture rules
     * when this is a PPUserData, so push setup has to run first.
     */
    public KGPushProvider pushProvider;
    public WeakReference<Document> documentBeingCancelled = new WeakReference<Document>(null);
    /**
     * Weak references let finished activities be collected; a concurrent queue is used because
     * unregisterActivity and resetActivityStack remove entries while iterating it.
     */
    public final ConcurrentLinkedQueue<WeakReference<Activity>> activityStack = new ConcurrentLinkedQueue<>();
    /**
     * True while an OPDS request is outstanding and the network was reachable;
     * refreshDocumentsAndDownload starts no new request while it is set, and finishedLoadingOPDS
     * or finishReset clears it.
     */
    private boolean loading;
    /**
     * Cleared when an OPDS request starts and set by setOPDSUpdated when its response arrives.
     */
    private boolean opdsUpdated;
    /**
     * Makes init run its body only once per delegate instance.
     */
    private boolean initialised = false;
    /**
     * Set by initCrashHandler, which init runs before applyConfiguration, so the Answers provider
     * check sees the final value.
     */
    private boolean isCrashlyticsEnabled = false;
    /**
     * The default handler that was installed before ours; ppCustomExceptionHandler passes each
     * crash on to it.
     */
    private Thread.UncaughtExceptionHandler ppOldExceptionHandler;

    /**
     * Exists only while scrapbooking is enabled in the config; applyConfiguration sets it to null
     * otherwise, so every user checks for null.
     */
    private Scrapbook _scrapbook;
    private Dictionary _docPickerPosition;
    /**
     * Reset to 0 by reset() so a new endpoint starts on the first filter.
     */
    private int _docPickerFilterIndex = 0;
    /**
     * True from reset() until finishReset finds no document still being cleared.
     */
    private boolean resetting = false;
    /**
     * Null until configureUrlCommandProviders runs; routeInternalAppUri checks for null before
     * asking the providers.
     */
    private ArrayList<PPCommandUrl> customCommandUrlProviders = null;
    private boolean isAppInForeground = false;
    /**
     * Null means not read yet; while nothing is stored, every activeEndpoint call reads
     * UserDefaults again and posts the change notification again.
     */
    private String cachedActiveEndpoint = null;
    /**
     * Starts empty so the first name set through setActiveEndpointName differs from it and is sent
     * to analytics.
     */
    private String activeEndpointName = "";
    /**
     * After the first read, an empty string means no forced code is stored, while null means the
     * value has not been read yet.
     */
    private String cachedActiveForcedNetworkCountryCode;
    /**
     * Expected as "user:pass"; authorisedURLfromURL inserts it only when splitting on ":" gives
     * exactly two parts.
     */
    private String activeGlobalAuthCredentials;
    /**
     * Holds the last-updated time in epoch milliseconds, shown relative to now by
     * updateRefreshedAgoLabel.
     */
    private static final String kLastUpdatedAtKey = "lastUpdatedAt";
    /**
     * Holds the UUID of the primary document from the last feed; setOPDSUpdated writes it and
     * openDocument removes it once that document is opened.
     */
    private static final String newDocumentKey = "PPNewDocumentUUID";

    /**
     * Loaded lazily from UserDefaults; maps document UUID to a list whose first element is the
     * opened time in milliseconds as a string.
     */
    private Dictionary documentLastOpenedDates;

    /**
     * Posted with the endpoint URL string, or null, as the notification object.
     */
    public static final String activeEndpointChangedNotification = "activeEndpointChangedNotification";

    // Used to check if running automated tests
    public static boolean isAutomatedTesting = false;

    //support for deeplinking
    Uri deepLink = null;

    // Used to check activity state during closing
    private boolean isClosingApp = false;

    /**
     * Checked by the delayed auto-open in the OPDS callback, so a document is not opened while the
     * app is in the background.
     */
    public boolean appIsInForeground() {
        return isAppInForeground;
    }

    /**
     * A null URL returns false; otherwise the URL is turned into a Uri through its external form
     * and handled like any other deep link.
     */
    public boolean handleDeepLink(URL theIntentURL) {
        return theIntentURL != null && handleDeepLink(Uri.parse(theIntentURL.toExternalForm()));
    }

    /**
     * Analytics records the link before routing, so links that no handler accepts are still
     * counted.
     */
    public boolean handleDeepLink(Uri deepLink) {
        KGAnalyticsManager.sharedInstance().trackDeepLinkOpened(deepLink);

        return routeInternalAppUri(deepLink);
    }

    /**
     * Returns whether the link was handled; it tries, in order, web links, the built-in hosts, the
     * configured command providers and then the purchases manager.
     */
    public boolean routeInternalAppUri(Uri deepLink) {
        // URIs with no host, such as opaque ones, cannot be matched on host and are rejected at
        // once.
        if (deepLink == null || deepLink.getHost() == null)
            return false;

        PPLog.Log("AppDelegate: routeInternalAppUri: %s", deepLink.toString());

        // Web links with a path open that content; a bare host goes to the storefront
        if (deepLink.getScheme().equals("http") || deepLink.getScheme().equals("https")) {
            String path = deepLink.getPath();
            if (path == null || path.length() == 0 || path.equals("/")) {
                deepLink = Uri.parse("pugpig://storefront");
            } else {
                // Only the start screen is kept, so the content link opens from a fresh start
                // screen.
                resetActivityStack(StartViewController.class);
                final Uri contentDeepLink = deepLink;
                PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
                    @Override
                    public void run(StartViewController viewController) {
                        viewController.contentDeepLink = contentDeepLink;
                    }
                });
                return true;
            }
        }

        // Host names are compared exactly, so a host in a different case misses every case and
        // falls through to the providers.
        switch (deepLink.getHost()) {
            case "content":
                // When no activity is on top, appAlreadyRunning starts the start screen with the
                // link stored as delayedDeepLink and returns false, so this case does nothing now.
                if (appAlreadyRunning(deepLink)) {
                    // A link such as content?editionID=X&pageURL=P opens document X at page P; an
                    // unknown UUID returns false without trying the custom providers.
                    String documentUUID = deepLink.getQueryParameter("editionID");
                    String pageParam = deepLink.getQueryParameter("pageURL");
                    com.altero.pugpig.net.Document doc = DocumentManager.sharedManager().documentWithUuid(documentUUID);
                    if (doc != null) {
                        PPDocumentUtils.open(doc, URLUtils.URLWithString(pageParam));
                        return true;
                    }
                }

                return false;
            case "download":
                // Downloads are queued to the service even when no screen is running, so this case
                // does not call appAlreadyRunning.
                DownloadService.enqueueWork(Application.context(), deepLink);
                return true;
            case "previewfeed":
                // A missing or empty code is ignored, but the link still counts as handled.
                if (appAlreadyRunning(deepLink)) {
                    String code = deepLink.getQueryParameter("code");
                    if (code != null && code.length() > 0) {
                        setPreviewEndpointWithCode(code);
                    }
                }

                return true;
            case "settings":
                if (appAlreadyRunning(deepLink)) {
                    // settings?index=2 opens option 2, settings?title=T opens the option titled T,
                    // and with neither the settings screen opens on its default.
                    int index = PPStringUtils.intFromString(deepLink.getQueryParameter("index"), -1);
                    String category = deepLink.getQueryParameter("title");
                    if (index >= 0)
                        showSettings(index);
                    else if (category != null)
                        showSettingsTitle(category);
                    else {
                        showSettings();
                    }
                }
                return true;
            case "subscribe":
                if (appAlreadyRunning(deepLink)) {
                    showSubscribe();
                }
                return true;
            case "account":
            case "login":
                if (appAlreadyRunning(deepLink)) {
                    int accountIndex = PPStringUtils.intFromString(deepLink.getQueryParameter("index"), -1);
                    String category = deepLink.getQueryParameter("title");
                    // The same keys as settings, plus provider, which names an authorisation
                    // provider.
                    String provider = deepLink.getQueryParameter("provider");

                    // A bare query string names the provider
                    if (accountIndex < 0 && category == null && provider == null)
                        provider = deepLink.getQuery();

                    if (accountIndex >= 0)
                        showAccount(accountIndex);
                    else if (provider != null)
                        showAccountForProvider(provider);
                    else if (category != null)
                        showAccountForTitle(category);
                    else {
                        // A plain login link with exactly one authorisation provider goes straight
                        // to that provider's entry at index 0.
                        if (deepLink.getHost().equals("login") &&
                                PPPurchasesManager.sharedManager().pugpigAuths.size() == 1)
                            showAccount(0);
                        else
                            showAccount();
                    }
                }
                return true;
            case "storefront":
                if (appAlreadyRunning(deepLink)) {
                    returnToDocumentPicker();
                }
                return true;
            case "scrapbook":
                if (appAlreadyRunning(deepLink)) {
                    openScrapbook();
                }
                return true;
        }

        // Only hosts that none of the cases above return for reach the configured providers; the
        // first one that accepts the link ends the search.
        if (customCommandUrlProviders != null) {
            for (PPCommandUrl provider : customCommandUrlProviders) {
                if (provider.executeCommand(deepLink)) {
                    return true;
                }
            }
        }

        // Last chance: the purchases manager may accept links for its own flows.
        if (PPPurchasesManager.sharedManager().forwardExternalUri(deepLink)) {
            return true;
        }

        return false;
    }


    public URL authorisedURLfromURL(URL url) {
        if (activeGlobalAuthCredentials != null) {
            URL activeEndpoint = URLUtils.URLWithString(activeEndpoint());
            // We only bother using shared credentials if the host names match and we have
            // a user/pass
            if (activeEndpoint != null &&
                    activeEndpoint.getUserInfo() == null &&
                    url.getHost().equals(activeEndpoint.getHost()) &&
                    activeGlobalAuthCredentials.split(":").length == 2 ) {

                String s = url.getProtocol() + "://"
                        + activeGlobalAuthCredentials + "@"
                        + url.getHost();

                // getPort() gives -1 when the URL names no port, so the port is only written back
                // when it was explicit.
                if (url.getPort() != -1) {
                    s += ":" + url.getPort();
                }

                // getFile() covers the path and the query, so both are kept.
                s += url.getFile();

                if (url.getRef() != null) {
                    s += "#" + url.getRef();
                }

                url = URLUtils.URLWithString(s);
            }
        }

        return url;
    }

    /**
     * Override this in a subclass to supply a custom country code.
     * @return the SIM country, or the locale country if there is none
     */
    protected String deviceCountryCode() {
        // Tries the SIM country first, then the country of the first configured locale, and
        // upper-cases the result, so "gb" becomes "GB".
        String countryISOCode = null;

        TelephonyManager tm = (TelephonyManager) Application.context().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm !=  null) {
            countryISOCode = tm.getSimCountryIso();
        }

        if (countryISOCode == null || countryISOCode.isEmpty()) {
            countryISOCode = currentLocale().getCountry();
        }

        if (countryISOCode != null) {
            countryISOCode = countryISOCode.toUpperCase(Locale.getDefault());
        }

        return countryISOCode;
    }

    private Locale currentLocale() {
        // From API 24 the configuration holds a locale list, and the first entry is the preferred
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Application.context().getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return Application.context().getResources().getConfiguration().locale;
        }
    }

    // Chooses the active feed endpoint
    public boolean pickEndpoint() {
        // Returns true when an endpoint was already set or the config lists any endpoint,
        // including when the choice is left to the feed picker.
        boolean haveEndpoint = activeEndpoint() != null;

        if (!haveEndpoint) {
            ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
            if (endpoints != null && endpoints.size() > 0) {
                // A single configured endpoint is taken without looking at its autoselect rules.
                if (endpoints.size() == 1) {
                    // Simple case - only one choice
                    setActiveEndpoint((String) endpoints.get(0).objectForKey("URL"));
                } else {
                    // Multiple. Evaluate conditional autoselect rules
                    String deviceCountryCode = deviceCountryCode();
                    UserDefaults defs = new UserDefaults();
                    // PPEndpointWasSelected is set by every setActiveEndpoint call, so this stays
                    // a first run only until an endpoint has been stored once.
                    boolean isFirstRun = !defs.boolForKey("PPEndpointWasSelected");
                    Dictionary selectedEndpoint = null;

                    for (Dictionary endpoint : endpoints) {
                        // Endpoints without autoselect conditions are never auto-selected.
                        String autoselectConditions = (String) endpoint.objectForKey("Autoselect Conditions");
                        if (autoselectConditions == null)
                            continue;

                        boolean firstRunCondition = true;
                        // With "firstrun:" in its conditions, an endpoint can only be picked on a
                        // first run.
                        if (autoselectConditions.contains("firstrun:")) {
                            firstRunCondition = isFirstRun;
                        }

                        // Conditions are plain substring checks: "GB,US" on a device reporting
                        // "US" picks this endpoint and stops the loop, so the first country match
                        // wins.
                        if (autoselectConditions.contains(deviceCountryCode) && firstRunCondition == true) {
                            selectedEndpoint = endpoint;
                            break;
                        }

                        // A "*" endpoint is only a fallback; a later "*" entry replaces an earlier
                        // one, and a later country match replaces both.
                        if (autoselectConditions.contains("*") && firstRunCondition == true) {
                            // Keep looking for more specific match, but set as fallback
                            selectedEndpoint = endpoint;
                        }
                    }

                    if (selectedEndpoint != null) {
                        setActiveEndpoint((String) selectedEndpoint.objectForKey("URL"));
                    } else {
                        // Complex case - needs user interaction
                        showFeedPicker();
                    }
                }

                // Set even when the feed picker was shown, since the config did list endpoints.
                haveEndpoint = true;
            }
        }

        // After an automatic choice the endpoint name is recorded and the splash screen shown;
        // while the feed picker is open activeEndpoint() is still null, so neither happens.
        if (activeEndpoint() != null) {
            setActiveEndpointName(activeEndpoint());
            showSplashScreen();
        }

        return haveEndpoint;
    }

    public String activeEndpoint() {
        if (cachedActiveEndpoint == null) {
            // Runs only when nothing is cached, so a stored value is read once per process.
            cachedActiveEndpoint = new UserDefaults().stringForKey("KGActiveEndpoint");

            // Fire once immediately at launch (or first use)
            NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);

            // Only honour the stored endpoint if it matches a configured endpoint URL
            if (cachedActiveEndpoint != null) {
                // The stored value stays only if it equals the URL of a configured endpoint or has
                // the preview path built by setPreviewEndpointWithCode.
                ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
                if (endpoints != null) {
                    for (Dictionary endpoint : endpoints) {
                        String configEndpointURL = (String) endpoint.objectForKey("URL");
                        if (configEndpointURL != null && cachedActiveEndpoint.equals(configEndpointURL)) {
                            return cachedActiveEndpoint;
                        }
                    }
                }


                // Also support internal preview endpoints
                URL activeEndpointURL = URLUtils.URLWithString(cachedActiveEndpoint);
                if (activeEndpointURL != null) {
                    String path = activeEndpointURL.getPath();
                    // Same prefix as the path built in setPreviewEndpointWithCode, so preview
                    // feeds survive the check.
                    if (path.startsWith("/pugpig_previews/codes/")) {
                        return cachedActiveEndpoint;
                    }
                }

                // The stored endpoint matches no configured feed, so reset it
                setActiveEndpoint(null);
            }
        }

        return cachedActiveEndpoint;
    }

    public String activeForcedNetworkCountryCode() {
        if (cachedActiveForcedNetworkCountryCode == null) {
            // A missing key is cached as "", so the defaults are not read again on later calls.
            String forcedCountryCode = new UserDefaults().stringForKey("KGPPForcedNetworkCountryCode");
            cachedActiveForcedNetworkCountryCode = forcedCountryCode != null ? forcedCountryCode : "";
        }

        // Callers see null, never "", when no code is forced.
        return cachedActiveForcedNetworkCountryCode.length() > 0 ? cachedActiveForcedNetworkCountryCode : null;
    }

    public String activeGlobalAuthCredentials() {
        return activeGlobalAuthCredentials;
    }

    public boolean hasUpdatedOPDS() {
        return opdsUpdated;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isResetting() {
        return resetting;
    }

    /**
     * Returns null when no new-document UUID is stored or when that document is no longer known to
     * the DocumentManager.
     */
    public Document newDocument() {
        Document document = null;

        String documentUUID = new UserDefaults().stringForKey(newDocumentKey);
        if (documentUUID != null) {
            document = DocumentManager.sharedManager().documentWithUuid(documentUUID);
        }

        return document;
    }

    /**
     * Days before a document is auto-archived: a stored user setting wins over the configured
     * default.
     */
    public int autoArchiveDuration() {
        int autoArchiveDuration;

        UserDefaults def = new UserDefaults();
        if (def.keyExists("PPAutoArchiveDuration")) {
            autoArchiveDuration = def.integerForKey("PPAutoArchiveDuration");
        } else {
            autoArchiveDuration = PPConfig.sharedConfig().defaultAutoArchiveDuration();
        }

        return autoArchiveDuration;
    }

    /**
     * Documents are archived when their most recent download or open is older than the archive
     * duration; a duration of 0 or less turns this off.
     */
    public void clearOldEditions() {
        int duration = autoArchiveDuration();
        if (duration > 0) {
            // The cast matters: 30 days is 30 × 86,400,000 = 2,592,000,000 ms, more than an int
            // holds.
            long expiryOffset = (long)duration;

            Date earliestAccessDate = new Date(System.currentTimeMillis() - expiryOffset*24*60*60*1000);

            for (Document document : DocumentManager.sharedManager().documents()) {
                // Documents that were never downloaded have nothing to clear and are skipped.
                if (document.lastDownloadedDate() != null) {
                    Date lastAccessed = document.lastDownloadedDate();
                    Date openedDate = lastOpenedDateForDocument(document);
                    // The later of the download and open times counts as the last access, so a
                    // document opened recently is kept even if downloaded long ago.
                    if (openedDate != null && openedDate.after(lastAccessed)) {
                        lastAccessed = openedDate;
                    }

                    if (lastAccessed.before(earliestAccessDate)) {
                        PPLog.Log("Auto-archiving expired document %s, last accessed on %s", document.uuid(), lastAccessed.toString());
                        document.clearContent();
                    }
                }
            }
        }
    }

    public boolean hasDocuments() {
        return DocumentManager.sharedManager().documents().size() > 0;
    }

    public void setAutoArchiveDuration(int numberOfDays) {
        UserDefaults def = new UserDefaults();
        def.setInteger(numberOfDays, "PPAutoArchiveDuration");
        def.synchronize();
        KGAnalyticsManager.sharedInstance().trackAutoArchiveDurationChanged(numberOfDays);
    }

    public boolean allowWifiAutomaticDownloads() {
        UserDefaults defaults = new UserDefaults();
        // A missing key counts as allowed, so automatic Wi-Fi downloads are on until the user
        // turns them off.
        return !defaults.keyExists("PPWifiAutomaticDownloads") || defaults.boolForKey("PPWifiAutomaticDownloads");
    }

    public void setAllowWifiAutomaticDownloads(boolean allow) {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(allow, "PPWifiAutomaticDownloads");
        defaults.synchronize();

        KGAnalyticsManager.sharedInstance().trackWifiDownloadsChanged(allow);
    }

    public boolean allowMobileAutomaticDownloads() {
        UserDefaults defaults = new UserDefaults();
        // Same default-on rule as the Wi-Fi setting.
        return !defaults.keyExists("PPMobileAutomaticDownloads") || defaults.boolForKey("PPMobileAutomaticDownloads");
    }

    public void setAllowMobileAutomaticDownloads(boolean allow) {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(allow, "PPMobileAutomaticDownloads");
        defaults.synchronize();

        KGAnalyticsManager.sharedInstance().trackMobileDownloadsChanged(allow);

    }

    /**
     * Sets the endpoint, which also starts a refresh, then brings the splash screen back.
     */
    public void resetActiveEndpoint(String endpoint) {
        setActiveEndpoint(endpoint);
        showSplashScreen();
    }

    /**
     * Iterates a clone so changes to the manager's list during the scan cannot disturb it; true
     * when any document is in state 6.
     */
    private boolean clearingDocuments() {
        boolean clearing = false;

        ArrayList<com.altero.pugpig.net.Document> documents = (ArrayList<Document>) DocumentManager.sharedManager().documents().clone();
        for (int i = 0; i < documents.size(); i++) {
            com.altero.pugpig.net.Document document = documents.get(i);

            if (document.state() == 6) {
                clearing = true;
                break;
            }
        }

        return clearing;
    }

    private void clearAllDocuments() {
        // Archives each document of a snapshot, then hands over to finishReset to wait for the
        // clearing to finish.
        ArrayList<com.altero.pugpig.net.Document> documents = (ArrayList<Document>) DocumentManager.sharedManager().documents().clone();
        for (int i = 0; i < documents.size(); i++) {
            com.altero.pugpig.net.Document document = documents.get(i);
            PPDocumentUtils.archive(document);
        }
        finishReset();
    }

    private void finishReset() {

        // Retry until no document is still clearing
        if (clearingDocuments()) {
            // Checks again every 2 s until no document is in state 6.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "finishReset", null, 2.0);
        } else {
            // Documents and promos are removed only once no document is still clearing.
            DocumentManager.sharedManager().removeAllDocuments();
            PromoSlotsManager.sharedInstance().removeAllPromos();
            // The catalogue went with them: the endpoint's next pick loads it again
            loading = false;

            // Re-prompt only if a view controller is showing
            if ((Application.topViewController() != null)) {
                // Runs 2 s later so the endpoint prompt comes after the reset has finished.
                PPDispatchUtils.performNewSelectorAfterDelay(this, "pickEndpoint", null, 2.0);
            }
            shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();
            resetting = false;
        }
    }

    /**
     * The reset goes through a sequence: clear the endpoint, reset authorisation, show the splash
     * screen, then archive documents 2 s later, with finishReset ending the reset.
     */
    public void reset() {

        resetting = true;
        // Clearing the endpoint first means the refresh started by setActiveEndpoint has no URL to
        // request.
        setActiveEndpoint(null);

        KGAnalyticsManager.sharedInstance().trackApplicationReset();
        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        PPPurchasesManager.sharedManager().setup();
        setDocPickerFilterIndex(0);
        showSplashScreen();

        PPDispatchUtils.performNewSelectorAfterDelay(this, "clearAllDocuments", null, 2.0);
    }

    /**
     * Calling resetActivityStack with no allowed classes finishes every tracked activity.
     */
    public void closeApp() {

        isClosingApp = true;
        resetActivityStack();
    }

    public boolean updateCurrentDocument() {
        URL activeEndpoint = URLUtils.URLWithString(activeEndpoint());
        // With no usable endpoint, the user is sent through endpoint selection instead of a
        // refresh; true is returned in both cases.
        if (activeEndpoint == null) {
            pickEndpoint(); //have to re-prompt
            return true;
        }

        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        if (document != null) {
            KGAnalyticsManager.sharedInstance().trackRefreshAction(document);
        }

        // The reading document and label are cleared before the refresh so nothing points at the
        // document being reloaded.
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        refreshedAgoLabel = null;

        refreshDocuments();

        showSplashScreen();

        return true;
    }

    public void refreshDocuments() {
        refreshDocumentsAndDownload(false);
    }

    /**
     * Requests the active endpoint's OPDS feed, then auto-opens the new document, optionally
     * starts a download of the first document and restores the state of documents that were
     * downloaded before the refresh.
     */
    public void refreshDocumentsAndDownload(final boolean download) {
        final URL url = URLUtils.URLWithString(activeEndpoint());
        // The alert is shown only when the config lists no endpoints and there is no URL with a
        // host; with configured endpoints but no active one, nothing happens.
        if ((PPConfig.sharedConfig().endpoints() != null && PPConfig.sharedConfig().endpoints().size() != 0)
                || (url != null && url.getHost().length() != 0)) {
            if (url != null && !loading) {
                // When offline, loading stays false, so the next call may start another request at
                // once.
                loading = NetworkReachability.isNetworkReachable();
                opdsUpdated = false;

                PPLog.Log("AppDelegate: Requesting OPDS");
                // Remember downloaded documents so their state can be restored after the refresh
                final ArrayList<HashMap<String, Object>> downloadedDocumentProperties = new ArrayList<HashMap<String, Object>>();
                for (Document document : DocumentManager.sharedManager().documents()) {
                    if (PPDocumentUtils.isDownloaded(document)) {
                        HashMap<String, Object> props = new HashMap<String, Object>();

                        props.put("uuid", document.uuid());
                        if(document.updatedDate() != null) {
                            props.put("updatedDate", document.updatedDate());
                        }

                        downloadedDocumentProperties.add(props);
                    }
                }

                DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
                    @Override
                    public void apply(int responseCode, Exception e) {
                        PPLog.Log("AppDelegate: OPDS response: %s %s", responseCode, e != null ? e.getLocalizedMessage() : "");

                        setOPDSUpdated(url, e);

                        // Make sure loading unlocks in the worst case
                        PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "finishedLoadingOPDS", null,15.0);

                        Document doc = newDocument();
                        // The auto-open happens at most once per flag setting, and only when
                        // online and a new document is known.
                        if (shouldAutomaticallyOpenDocument && NetworkReachability.isNetworkReachable() && doc != null) {
                            shouldAutomaticallyOpenDocument = false;
                            PPLog.Log("AppDelegate: openDocumentImmediately %s", doc.uniqueName());
                            // Only open if the app is still in the foreground when this runs
                            Dispatch.mainQueue().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (appIsInForeground()) {
                                        PPDocumentUtils.preview(doc, PPDocumentUtils.RequestedBy.System);
                                        openDocument(doc);
                                    }
                                }
                            }, 100);
                        }

                        // Only the first listed document is considered, and only in state 0 and
                        // when it is free or already purchased.
                        if (download && !DocumentManager.sharedManager().documents().isEmpty()) {
                            Document document = DocumentManager.sharedManager().documents().get(0);
                            if (document != null && document.state() == 0) {
                                // Try to auto-download first one
                                if (document.requiresAuthorisation() == false || document.isPurchased()) {
                                    document.authoriseAndDownload();
                                }
                            }
                        }

                        for (HashMap<String, Object> docProperties : downloadedDocumentProperties) {
                            final Document downloadedDoc = DocumentManager.sharedManager().documentWithUuid((String) docProperties.get("uuid"));

                            // A document that was downloaded before but is in state 0 after the
                            // refresh gets its state set again on the main thread, if it still has
                            // a data source.
                            if (downloadedDoc != null && downloadedDoc.state() == 0) {
                                Dispatch.mainQueue().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (downloadedDoc.state() == 0 && PPDocumentUtils.dataSource(downloadedDoc) != null) {
                                            Date newUpdatedDate = downloadedDoc.updatedDate();
                                            Date oldUpdatedDate = (Date)docProperties.get("updatedDate");
                                            // With an old date of 10:00 and a new date of 10:00
                                            // the state becomes 5; with a new date of 11:00, or no
                                            // stored old date, it becomes 1.
                                            if ((oldUpdatedDate != null) && (newUpdatedDate.compareTo(oldUpdatedDate) <= 0)) {
                                                PPDocumentUtils.setState(downloadedDoc, 5);
                                            } else {
                                                PPDocumentUtils.setState(downloadedDoc, 1);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } else {
            new AlertView("No OPDS Feed", "The config seems to be missing an OPDS endpoint.", null, PPStringUtils.get(R.string.pugpig_button_ok), (String)null).show();
        }
    }


    /**
     * Runs on each OPDS change notification: global search is set up from the new feed, and
     * without a document picker the last-updated time is stamped as well.
     */
    protected void feedChangedNotification(Notification notification) {
        OPDSFeed feed = (OPDSFeed) notification.object();

        GlobalSearchViewController.configureWithFeed(feed);
        if (hasDocumentPicker == false) {
            setLastUpdated();
            updateRefreshedAgoLabel();
        }
    }

    public void captureUserDetails() {
        ViewLauncher launcher = ViewLauncher.launcherForClass(UserDetailsViewController.class);
        // Starts the user-details screen from the application context rather than from a running
        // activity.
        Application.context().startActivity(PPAppUtils.getViewControllerIntent(launcher));
    }

    @Override
    public void didFinishLaunching() {
        PPAppUtils.handleRestartingFromCrash();
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "feedChangedNotification", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "onResume", Application.DidBecomeActiveNotification, null);
        NotificationCenter.addObserver(this, "onPause", Application.WillResignActiveNotification, null);
    }


    /**
     * Must run before anything else uses documents, config or analytics; the order inside matters
     * because later steps read state set up by earlier ones.
     */
    public void init() {
        if (!initialised) {
            // NOTE: Use PPLog rather than Log from android.util from here on in

            initCrashHandler();

            // These custom schemes get a stream handler so URLs that use them can be built.
            Application.registerProtocolHandler("internal-http", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("internal-https", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("external-http", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("external-https", PPDummyStreamHandler.class);

            PPAppUtils.registerProtocolHandler("tel");

            // The cache class and document types are registered before the first feed request
            // below creates any document.
            DocumentManager.setCacheClass(PPFileURLCache.class);
            SingleFileDocumentType.register();
            AtomFeedDocumentType.register();
            HTMLManifestDocumentType.register();
            EPUBDocumentType.register();
            OPFPackageDocumentType.register();

            // The dynamic bundle is loaded before the config is read, so its configuration is the
            // one applied.
            PPDynamicBundleManager.loadDynamicBundle();

            // Before any of the app's own files are made, now that the config can be read
            if (PPConfig.sharedConfig().enableSandboxReset()) {
                SandboxReset.sharedInstance().onApplicationCreate(Application.context());
            }

            PPLog.Log("Init: Pugpig: %s", PPConfig.versionName());
            PPLog.Log("Init: App: %s", PPConfig.appVersionExpanded(true));
            PPLog.Log("Init: App Meta: %s", PPConfig.appMetaData());
            PPLog.Log("Init: Android: %s", PPConfig.androidVersion());
            PPLog.Log("Init: Device: %s", PPConfig.deviceInfo());
            PPLog.Log("Init: WebView: %s", PPConfig.webViewVersion());
            PPLog.Log("Init: %s build", PPAppUtils.isPreviewApplication() ? "preview" : "standard");

            GarbageCollector.sharedGarbageCollector();

            // The shared preferences are replaced before applyConfiguration and the settings below
            // read them.
            resetUserPreferencesToGlobalName();
            applyConfiguration();

            DocumentManager.setUseCacheAge(true);
            // Only allow this many active document downloads at once
            setSimultaneousConnectionLimit(8);
            DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());

            // Appends the device class to the existing agent, giving "<agent> on phone" or
            // "<agent> on tablet".
            DocumentManager.sharedManager().setUserAgent(String.format("%s on %s", DocumentManager.sharedManager().userAgent(), PPTheme.isPhone() ? "phone" : "tablet"));

            DocumentManager.sharedManager().resumeDownloads();

            UserDefaults defaults = new UserDefaults();
            // The flag is written before it is used, so only the first launch ever tracks a first
            // run.
            boolean isFirstRun = !defaults.boolForKey("PPHasRunOnce");
            defaults.setBool(true, "PPHasRunOnce");
            defaults.synchronize();
            if (isFirstRun) {
                KGAnalyticsManager.sharedInstance().trackFirstRun();
            }

            boolean notificationsEnabled = NotificationManagerCompat.from(Application.context()).areNotificationsEnabled();

            PPLog.Log("Notifications are %s", notificationsEnabled ? "Enabled" : "Disabled");

            // A missing key counts as enabled, so a first launch with notifications off is tracked
            // as a change, while one with them on is not.
            boolean previouslyHadNotificationsEnabled = !defaults.keyExists("PPNotificationsEnabled") || defaults.boolForKey("PPNotificationsEnabled");
            if (notificationsEnabled != previouslyHadNotificationsEnabled) {
                defaults.setBool(notificationsEnabled, "PPNotificationsEnabled");
                defaults.synchronize();
                KGAnalyticsManager.sharedInstance().trackNotificationsChanged(notificationsEnabled);
            }

            PromoSlotsManager.sharedInstance();

            // The picker and auto-open flags below are assigned after this request has started;
            // the OPDS callback reads shouldAutomaticallyOpenDocument when it runs.
            refreshDocuments();

            // WebView debugging is available from API 19, and is only turned on in development
            // mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PPConfig.isDevelopmentMode()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            // Checks for a newer bundle after startup; willEnterForeground applies it later when
            // documents allow.
            PPDynamicBundleManager.updateBundle();

            hasDocumentPicker = PPConfig.sharedConfig().enableDocPicker();
            shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

            initialised = true;
        }
    }

    private void configureAnalyticsProviders() {

        PPConfig config = PPConfig.sharedConfig();
        KGAnalyticsManager analyticsManager = KGAnalyticsManager.sharedInstance();
        // Applied again when a downloaded config bundle comes in: the providers start over
        analyticsManager.resetAnalytics();
        // The log provider is added on every call, so it is always present after a reset.
        analyticsManager.addAnalytics((KGAnalytics) new KGLogAnalytics().init());

        // With analytics opt-out enabled in the config, the manager is left as it is instead of
        // being switched on here.
        if (!config.enableAnalyticsOptOut()) {
            analyticsManager.setEnabled(true);
        }

        KGAnalyticsHelper.createSharedInstanceWithAnalytics(analyticsManager);

        Dictionary allProviders = config.analyticsDictionary();
        if (!allProviders.map().isEmpty()) {
            ArrayList<String> providerNames = allProviders.allKeys();

            for (String key : providerNames) {

                // Each key names a provider class and maps to its parameters; a name that cannot
                // be turned into a provider yields null and is skipped.
                String providerName = StringUtils.stringByTrimmingWhitespaceCharacters(key);
                Dictionary params = (Dictionary) allProviders.objectForKey(key);

                KGAnalytics thisProvider = KGAnalyticsHelper.customAnalyticsClass(providerName, params);
                if (thisProvider != null) {
                    analyticsManager.addAnalytics(thisProvider);
                }
            }
        }

        // Answers reporting is added only when Crashlytics was set up and the config does not
        // disable it.
        if (!config.disableAnswersAnalytics() && this.isCrashlyticsEnabled) {
            PPLog.Log("Answers analytics enabled");
            analyticsManager.addAnalytics(new AnswersAnalytics());
        }

        // User rules
        if (config.userDetails().count() > 0) {
            // This must occur after the push provider has been set up
            if (pushProvider instanceof PPUserData) {
                analyticsManager.addAnalytics(new UserCaptureRulesManager().initWithParameters((Dictionary)config.userDetails().objectForKey("Rules")));
            }
        }

        KGAnalyticsManager.sharedInstance().setAppName(Application.context().getString(R.string.app_name));
        // Produces a version such as "3.1 (Android PP 2.0 rev 45)" from the app version, the
        // library version and its build number.
        KGAnalyticsManager.sharedInstance().setVersion(PPStringUtils.machineFormat("%s (Android PP %s rev %s)",
                PPAppUtils.versionName(),
                PPConfig.versionString(),
                PPConfig.versionBuild()
        ));

    }

    /**
     * Creates the push provider named by the "Class" entry; the name is looked up with the
     * push-notification package as default, and a class that cannot be created leaves pushProvider
     * null.
     */
    private void configurePushProvider() {
        PPConfig config = PPConfig.sharedConfig();
        KGPushProviderManager pushManager = KGPushProviderManager.sharedInstance();

        Dictionary allParams = config.pushProviderDictionary();

        if (allParams != null && !allParams.map().isEmpty()) {
            // When the config names no class, pushProvider keeps whatever value it already had.
            String clazz = (String)allParams.objectForKey("Class");
            if (clazz != null && !clazz.equals("")) {

                String className = StringUtils.stringByTrimmingWhitespaceCharacters(clazz);
                // The class name is removed so the provider's init only receives its own
                // parameters.
                allParams.removeObjectForKey("Class");

                pushProvider = PPCustomClassHelper.instanceFromName(
                        className,
                        "com.altero.pugpig.net.pushnotification",
                        KGPushProvider.class);

                if (pushProvider != null) {
                    pushProvider.init(allParams);
                    pushManager.addPushProvider(pushProvider);
                }
            }
        }
    }

    private void configureUrlCommandProviders() {

        // Replaced with a fresh list on every call, so providers from an earlier configuration are
        // dropped.
        customCommandUrlProviders = new ArrayList<>();

        PPConfig config = PPConfig.sharedConfig();
        Dictionary allProviders = config.commandUrlProviders();
        if (allProviders != null) {
            // Keys are class names and values are the parameters; a key that cannot be created is
            // skipped.
            for (String key : allProviders.allKeys()) {

                String providerString = key.trim();
                PPCommandUrl thisProvider = PPCustomClassHelper.instanceFromName(providerString,
                        "com.altero.pugpig.products",
                        PPCommandUrl.class);

                if (thisProvider != null) {
                    Dictionary params = (Dictionary) allProviders.objectForKey(key);
                    thisProvider.initWithParameters(params);
                    customCommandUrlProviders.add(thisProvider); // do this last in case something bad happened during creation
                }
            }
        }
    }

    /**
     * Reloads theme and config and rebuilds everything that depends on them; push setup runs
     * before analytics because of the user-capture rule check.
     */
    private void applyConfiguration() {
        PPTheme.reloadTheme();
        PPConfig.reloadConfig();

        configurePushProvider();
        configureAnalyticsProviders();
        configureUrlCommandProviders();

        PPPurchasesManager.sharedManager().setup();
        // Taken after purchases setup so the credentials match the providers that were just set
        // up.
        activeGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();

        if (PPConfig.sharedConfig().enableScrapbooking()) {
            // An existing scrapbook is kept across reloads; it is only created when missing.
            if (_scrapbook == null) {
                _scrapbook = (Scrapbook) new Scrapbook().initWithPath("scrapbook");
            }
        } else {
            _scrapbook = null;
        }
        PPTheme.currentTheme().registerContentFonts();
        PPBrowserHelper.linksOpenInExternalBrowser = PPConfig.sharedConfig().openLinksInExternalBrowser();
    }

    /**
     * Allows the config to be reapplied only when every document is in state 0 or 5; an empty
     * document list allows it.
     */
    private boolean canReapplyConfiguration() {
        boolean should = true;
        ArrayList<Document> docs = DocumentManager.sharedManager().documents();
        for (Document document : docs) {
            if (document.state() != 0 && document.state() != 5) {
                should = false;
                break;
            }
        }

        return should;
    }

    protected void authChangeNotification() {
        String newAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();
        // Null-safe comparison: two nulls or two equal strings count as identical, while null
        // against "u:p" counts as a change.
        boolean credentialsAreIdentical = (newAuthCredentials == null && activeGlobalAuthCredentials == null) ||
                (newAuthCredentials != null
                        && activeGlobalAuthCredentials != null
                        && newAuthCredentials.equals(activeGlobalAuthCredentials)
                );

        if (!credentialsAreIdentical) {
            activeGlobalAuthCredentials = newAuthCredentials;
            // Refresh the document list after a short delay
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocuments", null, 2.0);
        }

        // User properties are sent to analytics after every auth change, whether or not the
        // credentials changed.
        KGAnalyticsManager.sharedInstance().setCustomUserProperties(PPPurchasesManager.sharedManager().userInfo());
    }

    private void onResume() {
        // Set through the DidBecomeActive notification registered in didFinishLaunching.
        isAppInForeground = true;
    }

    private void onPause() {
        // Set through the WillResignActive notification registered in didFinishLaunching.
        isAppInForeground = false;
    }

    @Override
    public void didBecomeActive() {
    }

    @Override
    public void didEnterBackground() {
        KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
    }

    @Override
    public void willResignActive() {
    }

    @Override
    public void willEnterForeground() {
        KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();

        // A newer bundle is only applied while no document is in a state other than 0 or 5; the
        // splash screen is then shown to rebuild the UI.
        if (canReapplyConfiguration()) {
            if (PPDynamicBundleManager.applyActiveBundle(false)) {
                applyConfiguration();
                showSplashScreen();
            }
        }

        PPDynamicBundleManager.updateBundle();

        // Auto-refresh OPDS unless still loading
        if (initialised && isLoading() == false) {
            PPLog.Log("AppDelegate: Foreground: OPDS refresh");
            refreshDocuments();
        }
    }

    public void showFeedPicker() {
        // Only the start screen and an existing feed picker are kept before the picker starts.
        resetActivityStack(StartViewController.class, FeedPickerViewController.class);
        PPAppUtils.startViewController(FeedPickerViewController.class);
    }

    /**
     * Matches the exact class, not subclasses, and returns the first match in registration order,
     * or null.
     */
    Activity runningActivityOfType(Class<? extends Activity> viewControllerClass) {
        Activity activity = null;

        for (WeakReference<Activity> activityReference : activityStack) {
            if (activityReference != null && activityReference.get() != null && activityReference.get().getClass().equals(viewControllerClass)) {
                activity = activityReference.get();
                break;
            }
        }

        return activity;
    }

    /**
     * Sends the name of the active endpoint to analytics only when it changes.
     */
    private void setActiveEndpointName(String url) {
        String endpointName = null;
        ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
        int endpointCount = endpoints.size();

        // With a single configured endpoint its Name is used whatever the URL, which covers
        // preview feeds too.
        if (endpointCount == 1) {
            // Simple case - only one choice
            endpointName = (String) endpoints.get(0).objectForKey("Name");
        } else {
            for (Dictionary endpoint : endpoints) {
                String configURL = (String)endpoint.objectForKey("URL");
                if (configURL.equals(url)) {
                    endpointName = (String)endpoint.objectForKey("Name");
                    break;
                }
            }
        }

        if (endpointName == null) {
            // URLs that match no configured endpoint, such as preview feeds with several endpoints
            // configured, are named "Default".
            endpointName = "Default";
        }

        if (!activeEndpointName.equals(endpointName)) {
            KGAnalyticsManager.sharedInstance().setFeedName(endpointName);
            activeEndpointName = endpointName;
        }
    }

    /**
     * Null is accepted and clears the endpoint; in both cases the choice is marked as made,
     * observers are told and a refresh starts.
     */
    public void setActiveEndpoint(String url) {
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(url, "KGActiveEndpoint");
        defaults.setBool(true, "PPEndpointWasSelected");
        defaults.synchronize();

        cachedActiveEndpoint = url;

        NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);

        refreshDocuments();
    }

    public void setActiveForcedNetworkCountryCode(String countryCode) {
        // Null clears the stored code; the next read then caches "" and returns null.
        cachedActiveForcedNetworkCountryCode = countryCode;
        UserDefaults defaults = new UserDefaults();

        if (countryCode != null) {
            defaults.setObject(countryCode, "KGPPForcedNetworkCountryCode");
        } else {
            defaults.remove("KGPPForcedNetworkCountryCode");
        }

        defaults.synchronize();
    }

    /**
     * Unlike handleDeepLink, this does not record an analytics event before routing.
     */
    public boolean routeInternalAppURL(URL url) {
        Uri deepLink = url != null ? Uri.parse(url.toExternalForm()) : null;

        return deepLink != null && routeInternalAppUri(deepLink);
    }

    public void openDocument(Document document) {
        openDocument(document, null);
    }

    public void openDocument(final Document document, final URL pageURL) {
        // Reopening the current document keeps its document screen; any other document closes it
        // first.
        if (document != null && document.equals(DocumentManager.sharedManager().currentlyReadingDocument())) {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class);
        } else {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class);
        }

        // Also prunes dates of documents that are no longer known.
        updateLastOpenedDateForDocument(document); // records the opened date
        UserDefaults defaults = new UserDefaults();
        String newDoc = defaults.stringForKey(newDocumentKey);
        // The new-document marker is cleared once that document is opened, so it is not
        // auto-opened again.
        if (document.uuid().equals(newDoc)) {
            defaults.remove(newDocumentKey);
            defaults.synchronize();
        }

        // Documents with a custom data source open their first page in the browser
        if (PPDocumentUtils.hasCustomDataSource(document)) {
            // Such documents are not shown in the document screen; the app returns to the picker
            // and opens page 0's URL in the browser.
            final DocumentDataSource ds = document.dataSource();
            returnToDocumentPicker(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController viewController) {
                    PPBrowserHelper.openURL(ds.urlForPageNumber(0));
                }
            });
        } else {
            PPAppUtils.startViewController(DocumentViewController.class, new RunnableWith<DocumentViewController>() {
                @Override
                public void run(DocumentViewController documentViewController) {
                    documentViewController.openDocument(document, pageURL);
                    // Without a picker, opening a document while online counts as an update for
                    // the refreshed-ago label.
                    if (hasDocumentPicker == false && NetworkReachability.isNetworkReachable()) {
                        setLastUpdated();
                        updateRefreshedAgoLabel();
                    }
                }
            });
        }
    }

    private void setLastUpdated() {
        UserDefaults defs = new UserDefaults();
        defs.setLong(new Date().getTime(), kLastUpdatedAtKey);
        defs.synchronize();
    }

    /**
     * Schedules itself again 10 s later on every call, so once started it keeps refreshing the
     * label text.
     */
    public void updateRefreshedAgoLabel() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateRefreshedAgoLabel", null, 10.0);

        if (refreshedAgoLabel != null) {
            UserDefaults defs = new UserDefaults();
            refreshedAgoLabel.setText(PPStringUtils.getRelativeStringSince(defs.longForKey(kLastUpdatedAtKey)));
        }
    }

    public Dictionary docPickerPosition() {
        return _docPickerPosition;
    }

    public void setDocPickerPosition(Dictionary pos) {
        _docPickerPosition = pos;
    }

    public int docPickerFilterIndex() {
        return _docPickerFilterIndex;
    }

    public void setDocPickerFilterIndex(int filterIndex) {
        _docPickerFilterIndex = filterIndex;
    }

    /**
     * Rebuilds the manager's filters from the config, falling back to the All, Downloaded and
     * grouped filters, and keeps the selected index across the rebuild.
     */
    public void addFiltersToManager(PPDocumentPickerFilterManager filterManager) {

        // Save current selection; add filters; restore selection
        int oldFilterIndex = filterManager.currentFilterIndex();
        filterManager.reset();

        // User and fall back defaults...
        ArrayList<Dictionary> userFilterProviders = PPConfig.sharedConfig().filterProviders();

        boolean addedAtLeastOneFilter = false;
        if (userFilterProviders == null) {
            filterManager.addFilter(new PPAllDocumentFilter());
            filterManager.addFilter(new PPDownloadedDocumentFilter());
            PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);
            addedAtLeastOneFilter = true;
        } else {
            for (Dictionary customFilterProvider : userFilterProviders) {
                String filterClassString = null;
                PPDocumentFilter filter = null;

                // Each config entry names its filter class under "Class"; the entry itself is
                // passed to the filter as its parameters.
                if ((filterClassString = (String)customFilterProvider.objectForKey("Class")) != null) {
                    filterClassString = filterClassString.trim();
                }

                if ((filter = PPCustomClassHelper.instanceFromName(filterClassString, PPDocumentFilter.class)) != null) {
                    // An entry holding only the "Class" key for a grouped filter (count 1) has no
                    // parameters, so groups are detected from the documents instead.
                    if (filter instanceof PPGroupedDocumentFilter && customFilterProvider.count() == 1) {
                        // We haven't got parameters, so fall back to auto-detect for this
                        boolean didAddMultipleFilters = PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);
                        addedAtLeastOneFilter = addedAtLeastOneFilter || didAddMultipleFilters;
                        continue;
                    }
                    filter.initWithParameters(customFilterProvider);
                    filterManager.addFilter(filter);
                    addedAtLeastOneFilter = true;
                }
            }
        }

        // Ensures the picker always has at least the All filter.
        if (!addedAtLeastOneFilter) {
            filterManager.addFilter(new PPAllDocumentFilter());
        }

        filterManager.setCurrentFilterIndex(oldFilterIndex);
    }

    public boolean openScrapbook() {
        // _scrapbook is passed as it is and is null when scrapbooking is disabled; true is always
        // returned.
        resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);
        PPAppUtils.startViewController(ScrapbookingViewController.class, new RunnableWith<ScrapbookingViewController>() {
            @Override
            public void run(final ScrapbookingViewController scrapbookingViewController) {
                scrapbookingViewController.openScrapbook(_scrapbook);
            }

        });
        return true;
    }

    /**
     * Returns the index of the first configured size at or above the stored size: with sizes 0.8,
     * 1.0 and 1.2, a stored 1.0 gives 1 and 1.1 gives 2, and anything above 1.2 gives 2.
     */
    public int contentFontSize() {
        UserDefaults defaults = new UserDefaults();
        float fontSize = defaults.floatForKey("fontSize");
        ArrayList<Float> sizes = PPConfig.sharedConfig().fontSizes();
        for (int i = 0; i < sizes.size(); i++) {
            if (fontSize <= sizes.get(i)) {
                return i;
            }
        }

        // Larger than every configured size, so use the last one
        return sizes.size() - 1;
    }

    /**
     * fontSizeIndex must be a valid index into the configured sizes; nothing changes when the new
     * size equals the stored one.
     */
    private void setContentFontSizeImpl(int fontSizeIndex) {
        float newFontSize = 0.0f;

        UserDefaults defaults = new UserDefaults();
        float oldFontSize = defaults.floatForKey("fontSize");
        ArrayList<Float> fontSizes = PPConfig.sharedConfig().fontSizes();
        newFontSize = fontSizes.get(fontSizeIndex);

        if (oldFontSize != newFontSize) {
            // Render state is cleared before the new size is stored, so pages render again with
            // it.
            DocumentManager.sharedManager().clearRenderState();
            if (_scrapbook != null) {
                _scrapbook.clearRenderState();
            }

            defaults.setFloat(newFontSize, "fontSize");
            defaults.synchronize();

            KGAnalyticsManager.sharedInstance().trackTextResize(PPStringUtils.machineFormat("%.2f", newFontSize));
            NotificationCenter.postNotification("PPTextSizeChangeNotification", null);
        }
    }

    public boolean setContentFontSize(int fontSizeIndex) {
        // Goes through the task queue; the queue merges quick repeats, and true is always
        // returned.
        return addPagedDocTaskToQueue(new PagedDocTask("PPTextSizeChangeNotification", fontSizeIndex));
    }

    public void registerActivity(@NonNull Activity activity) {
        activityStack.add(new WeakReference<Activity>(activity));
    }

    public void unregisterActivity(@NonNull Activity activity) {
        // References whose activity was collected are dropped while scanning; the queue allows
        // removal during iteration.
        for (WeakReference<Activity> reference : activityStack) {
            if (reference == null || reference.get() == null) {
                activityStack.remove(reference);
                continue;
            }

            if (activity == reference.get()) {
                activityStack.remove(reference);
            }
        }
    }

    // True if the activity's class is one of the allowed classes
    private boolean activityClassIsAllowed(Class<? extends Activity>[] allowedClasses, Activity activity) {

        // A null activity is never allowed, so resetActivityStack drops cleared references.
        boolean isValid = false;

        if (activity != null) {
            for (Class<? extends Activity> type : allowedClasses) {
                if (type.equals(activity.getClass())) {
                    isValid = true;
                    break;
                }
            }
        }

        return isValid;
    }

    /**
     * Keeps only activities whose exact class is allowed; the others are removed and finished,
     * newest first, since each is added at the front of the close list.
     */
    private void resetActivityStack(Class<? extends Activity>... allowList) {
        ArrayList<Activity> activitiesToClose = new ArrayList<Activity>();

        for (WeakReference<Activity> ref: activityStack) {

            // Collected entries whose referent is gone are removed here as well. Only entries
            // still holding an activity are added to the close list.
            if (ref != null && !activityClassIsAllowed(allowList, ref.get())) {
                activityStack.remove(ref);
                Activity activity = ref.get();
                if (activity != null) {
                    activitiesToClose.add(0, activity);
                }
            }
        }

        // Finish the activities removed from the stack
        for (Activity activity: activitiesToClose) {
            activity.finish();
        }
    }

    public Scrapbook scrapbook() {
        return _scrapbook;
    }

    public boolean returnToDocumentPicker() {
        return returnToDocumentPicker(null);
    }

    /**
     * Only records the click; returning true marks it as handled.
     */
    public boolean promoSlotClick(PromoSlot promoSlot) {

        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());

        return true;

    }

    public void promoSlotExecute(PromoSlot promoSlot) {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
        // The promo's link is routed like an internal app URL, and whether it was handled is
        // ignored.
        URL theURL = promoSlot.link();
        if (theURL != null) {
            routeInternalAppURL(theURL);
        }
    }

    public boolean returnToDocumentPicker(RunnableWith<ViewController> onComplete) {
        // Without a picker, a given callback runs; otherwise the first document opens if it is in
        // state 5 or 1, or else a refresh runs.
        if (hasDocumentPicker) {

            resetActivityStack(StartViewController.class, DocumentPickerViewController.class);

            // An existing picker runs the callback on its UI thread; a new picker receives the
            // callback through startViewController.
            final DocumentPickerViewController dpvc = (DocumentPickerViewController) runningActivityOfType(DocumentPickerViewController.class);
            if (dpvc == null) {
                PPAppUtils.startViewController(DocumentPickerViewController.class, onComplete);
            } else {
                if (onComplete != null) {
                    // Run the callback on the UI thread
                    dpvc.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onComplete.run(dpvc);
                        }
                    });
                }
            }

        } else {
            // Without a picker only the start and document screens are kept.
            resetActivityStack(StartViewController.class, DocumentViewController.class);

            // Without a picker there is only one option - open the first document
            ArrayList<Document> docs = DocumentManager.sharedManager().documents();
            Document doc = null;

            if (docs != null && docs.size() > 0) {
                doc = docs.get(0);
            }

            if (onComplete != null) {
                // Run the callback on the UI thread; there is no picker to pass
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.run(null);
                    }
                });
            } else if (doc != null && (doc.state() == 5 || doc.state() == 1)) {
                openDocument(doc);
            } else {
                updateCurrentDocument();
            }
        }

        return true;
    }

    public void showSplashScreen() {
        // Everything but the start screen is closed; an existing start screen is updated in place
        // rather than started again.
        resetActivityStack(StartViewController.class);
        // Clear any pending intent extras
        PPAppUtils.resetParcelableIntentExtra();
        final StartViewController theStartVC = (StartViewController) runningActivityOfType(StartViewController.class);

        if (theStartVC != null) {
            theStartVC.updateSplashScreen();
        } else {
            PPAppUtils.startViewController(StartViewController.class, null, new RunnableWith<StartViewController>() {
                @Override
                public void run(StartViewController startViewController) {
                    startViewController.updateSplashScreen();
                }
            });
        }
    }

    /**
     * Called from the OPDS response: it marks the primary document as new, records the check and
     * any error, tells listeners the documents changed and refreshes each authorisation provider's
     * subscription state.
     */
    public void setOPDSUpdated(URL url, Exception e) {
        opdsUpdated = true;
        // Remember the primary document as the new document
        Document doc = primaryDocument();
        if (doc != null) {
            UserDefaults defaults = new UserDefaults();
            defaults.setObject(doc.uuid(), newDocumentKey);
            defaults.synchronize();
        }

        KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());
        if (e != null) {
            KGAnalyticsManager.sharedInstance().trackOPDSFeedError(e.getLocalizedMessage());
        }
        // Downloading documents get their notifications updated after every feed response.
        DocumentNotificationManager.sharedManager().notifyAllDownloading();
        NotificationCenter.postNotification("PPDocumentSetChanged", null);

        // The feed URL that was actually requested sets the endpoint name.
        setActiveEndpointName(url.toString());

        for (PPPugpigAuthorisation provider : PPPurchasesManager.sharedManager().pugpigAuths) {
            provider.updateSubscriptionStateIfPossible();
        }
    }

    private void finishedLoadingOPDS() {
        // Run 15 s after each OPDS response to allow the next refresh.
        loading = false;
    }

    /**
     * Returns true when an activity is on top; otherwise it starts the start screen, hands the
     * link over as delayedDeepLink, clears the stored copy and returns false.
     */
    private boolean appAlreadyRunning(Uri deepLink) {
        if (Application.topActivity() != null) {
            return true;
        } else {
            this.deepLink = deepLink;
            resetActivityStack(StartViewController.class);

            PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
                @Override
                public void run(StartViewController viewController) {
                    viewController.delayedDeepLink = AppDelegate.this.deepLink;
                    AppDelegate.this.deepLink = null;
                }
            });

            return false;
        }
    }

    private Date lastOpenedDateForDocument(Document document) {
        Date lastAccessed = null;

        // Loaded from UserDefaults once and then kept in memory; an empty dictionary replaces a
        // missing one.
        if (documentLastOpenedDates == null) {
            documentLastOpenedDates = new UserDefaults().dictionaryForKey("PPDocumentLastOpenedDates");
        }
        if (documentLastOpenedDates == null) {
            documentLastOpenedDates = new Dictionary();
        }

        ArrayList<String> values = (ArrayList<String>) documentLastOpenedDates.objectForKey(document.uuid());
        if (values != null && values.size() > 0) {
            // A value that cannot be parsed, or 0, gives no date.
            long millis = PPStringUtils.longFromString(values.get(0), 0);
            if (millis != 0) {
                lastAccessed = new Date(millis);
            }
        }

        return lastAccessed;
    }

    private void updateLastOpenedDateForDocument(Document document) {
        Date d = lastOpenedDateForDocument(document); // loads documentLastOpenedDates if needed

        d = new Date(); // Now update
        ArrayList<String> values = new ArrayList<String>();
        values.add(String.valueOf(d.getTime()));
        // Only the latest open time is kept, as a one-element list of its millisecond string.
        documentLastOpenedDates.setObject(values, document.uuid());

        HashSet<String> existingDocUUIDs = new HashSet<String>();
        List<com.altero.pugpig.net.Document> documents = DocumentManager.sharedManager().documents();
        for (com.altero.pugpig.net.Document doc : documents) {
            existingDocUUIDs.add(doc.uuid());
        }

        ArrayList<String> docDates = documentLastOpenedDates.allKeys();
        // Entries for UUIDs the manager no longer lists are removed, so the stored dictionary only
        // covers current documents.
        for (String key : docDates) {
            if (existingDocUUIDs.contains(key) == false) {
                documentLastOpenedDates.removeObjectForKey(key);
            }
        }

        UserDefaults defaults = new UserDefaults();
        defaults.setObject(documentLastOpenedDates, "PPDocumentLastOpenedDates");
        defaults.synchronize();
    }

    /**
     * Picks the first document whose attribute category has a "primary" property; without a
     * document picker the first document is used when none is marked.
     */
    private Document primaryDocument() {

        Document primaryDoc = null;
        List<com.altero.pugpig.net.Document> documents = DocumentManager.sharedManager().documents();

        if (documents != null && documents.size() > 0) {
            for (com.altero.pugpig.net.Document doc : documents) {
                String categories = doc.categoryWithScheme("http://schema.pugpig.com/attributes");
                if (categories != null && !categories.isEmpty()) {
                    Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(categories);
                    if (dict.objectForKey("primary") != null) {
                        primaryDoc = doc;
                        break;
                    }
                }
            }

            // With the picker enabled and no marked document, null is returned and no new document
            // is recorded.
            if (!PPConfig.sharedConfig().enableDocPicker() && primaryDoc == null) {
                primaryDoc = documents.get(0);
            }
        }

        return primaryDoc;
    }

    public void setPreviewEndpointWithCode(String code) {
        URL actEnd = URLUtils.URLWithString(activeEndpoint());
        if (actEnd != null) {
            try {
                // The code is URL-encoded first, so "ab c" becomes "ab+c" in the path; the path is
                // resolved against the active endpoint, and activeEndpoint accepts it through its
                // preview path check.
                URL previewEndpoint = URLUtils.URLWithString(String.format("/pugpig_previews/codes/%s/endpoint.xml", URLEncoder.encode(code, "UTF-8")), actEnd);
                if (previewEndpoint != null) {
                    resetActiveEndpoint(previewEndpoint.toString());
                    returnToDocumentPicker();
                }
            } catch (UnsupportedEncodingException e) {
                // do nothing
            }
        }
    }

    public boolean showSettings() {
        return showSettings(-1);
    }

    /**
     * Any open detail view is closed; an existing settings screen of the class is given the new
     * intent, otherwise the stack is trimmed and the screen is added.
     */
    private void showSettingsActivity(Class<? extends SettingsViewController> activityClass, Intent intent) {

        // Close any open detail view
        Activity detailActivity = runningActivityOfType(DetailViewController.class);
        if (detailActivity != null) {
            detailActivity.finish();
        }

        Activity theSettingsVC = runningActivityOfType(activityClass);
        if (theSettingsVC != null) {
            // setIntent only replaces what getIntent returns, so the running screen has to read
            // the intent again to use it.
            theSettingsVC.setIntent(intent);
        } else{
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);
            PPAppUtils.addViewController(intent);
        }
    }

    private boolean showSettings(Intent intent) {
        showSettingsActivity(SettingsViewController.class, intent);
        return true;
    }

    public boolean showSettings(int menuOptionIndex) {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));
        // -1 means no specific menu option.
        intent.putExtra("MENU_OPTION_INDEX", menuOptionIndex);

        return showSettings(intent);
    }

    private boolean showSettingsTitle(String category) {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));
        intent.putExtra("MENU_OPTION_TITLE", category);

        return showSettings(intent);
    }

    public boolean showAccount() {
        return showAccount(-1);
    }

    private boolean showAccount(Intent intent) {
        showSettingsActivity(AccountViewController.class, intent);
        return true;
    }

    private boolean showAccount(int menuOptionIndex) {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(AccountViewController.class));
        intent.putExtra("MENU_OPTION_INDEX", menuOptionIndex);

        return showAccount(intent);
    }

    private boolean showAccountForTitle(String category) {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(AccountViewController.class));
        intent.putExtra("MENU_OPTION_TITLE", category);

        return showAccount(intent);
    }

    /**
     * Matches provider names ignoring case and opens that provider's position in the provider
     * list; with no match or a null title, the account screen opens on its default.
     */
    public void showAccountForProvider(String title) {
        if (title != null) {
            int index = 0;
            for (PPPugpigAuthorisation provider : PPPurchasesManager.sharedManager().pugpigAuths) {
                if (title.equalsIgnoreCase(provider.name())) {
                    showAccount(index);
                    return;
                }
                index++;
            }
        }
        showAccount();
    }

    public void showSubscribe() {
        returnToDocumentPicker(new RunnableWith<ViewController>() {
            @Override
            public void run(ViewController viewController) {
                // The purchase flow starts 0.5 s after the picker is ready.
                PPDispatchUtils.performNewSelectorAfterDelay(
                        PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
            }
        });
    }

    private void showApplicationUpdateRequestImpl() {

        try {
            // Errors, such as having no top activity, are caught and only logged.
            AlertDialog.Builder alert = new AlertDialog.Builder(Application.topActivity());

            alert.setTitle(PPStringUtils.get(R.string.pugpig_application_update_alert_title));
            alert.setMessage(PPStringUtils.get(R.string.pugpig_application_update_alert_message));

            alert.setCancelable(true);
            alert.setNegativeButton(
                    PPStringUtils.get(R.string.pugpig_button_application_ignore),
                    null
            );

            alert.setPositiveButton(
                    PPStringUtils.get(R.string.pugpig_button_application_update),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Activity activity = Application.topActivity();

                            Uri theLink = null;
                            boolean shouldShowUpdateRequest = false;
                            if (activity != null) {
                                String packageName = activity.getPackageName();

                                // The store link is built from the package name; another store URI
                                // is used when storeName() equals the value checked here.
                                theLink = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
                                if (PPConfig.sharedConfig().storeName().equals("amazon")) {
                                    theLink = Uri.parse("amzn://apps/android?p=" + packageName);
                                }

                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, theLink);
                                if (goToMarket.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(goToMarket);
                                    shouldShowUpdateRequest = true;
                                }
                            }

                            // When no app can open the store link, the request time is reset to 0
                            // so the next check asks again.
                            if (shouldShowUpdateRequest == false) {
                                PPLog.Log("showApplicationUpdateRequest: Could not link to store: %s", theLink);
                                UserDefaults defaults = new UserDefaults();
                                defaults.setLong(0, "PPLastApplicationUpdateRequestTime");
                                defaults.synchronize();
                            }
                        }
                    }
            );

            alert.show();

            UserDefaults defaults = new UserDefaults();
            // Store the current time so we can time the next request interval
            defaults.setLong(new Date().getTime(), "PPLastApplicationUpdateRequestTime");
            defaults.synchronize();

            PPLog.Log("showApplicationUpdateRequest: Upgrade dialog shown");
        } catch (Throwable e) {
            PPLog.Log("showApplicationUpdateRequest: Unable to show upgrade dialog: %s", e.getLocalizedMessage());
        }

    }

    /**
     * Asks for an app update when the stored minimum version is newer than this app, at most once
     * a day and only when an endpoint is active.
     */
    public void showApplicationUpdateRequest() {
        if (activeEndpoint() == null) return;

        UserDefaults defaults = new UserDefaults();
        String pillarboxMinVersion = defaults.stringForKey("PPMinSupportedVersion");
        String appVersion = PPConfig.appVersionName(true);

        if (!TextUtils.isEmpty(pillarboxMinVersion) && PPStringUtils.versionCompare(appVersion, pillarboxMinVersion) < 0) {
            long oldestValidUpdateRequestCheckDate = defaults.longForKey("PPLastApplicationUpdateRequestTime");

            // Ask at most once a day
            if ((new Date().getTime() - oldestValidUpdateRequestCheckDate) > 86400000L) {
                returnToDocumentPicker(new RunnableWith<ViewController>() {
                    @Override
                    public void run(ViewController viewController) {
                        PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "showApplicationUpdateRequestImpl", null, 1.0);
                    }
                });

            }
        }
    }

    private void resetUserPreferencesToGlobalName() {
        try {
            // Replace the library's preferences via reflection
            Field field = Application.class.getDeclaredField("preferences");
            field.setAccessible(true);
            field.set(null, Application.context().getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE));
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        }
    }

    private static void setSimultaneousConnectionLimit(int limit) {
        try {
            // The limit setter is not public, so it is looked up and called through reflection;
            // any failure is only printed.
            Method method = Library.class.getDeclaredMethod("setActiveConnectionCountLimit", Integer.TYPE);
            method.setAccessible(true);
            method.invoke(Library.sharedLibrary(), limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts crashes on consecutive launches; after the fifth crashed launch in a row the default
     * bundle is restored and the count restarts.
     */
    private void didCrashOnLastRun() {
        UserDefaults defaults = new UserDefaults();
        int currentLaunchNumber = defaults.integerForKey("PPLaunchNumber");
        int lastCrashLaunchNumber = defaults.integerForKey("PPLastCrashLaunchNumber");
        int contiguousCrashesCount = defaults.integerForKey("PPContiguousCrashesCount");
        String lastStackTrace = defaults.stringForKey("PPLastCrashStackTrace");
        if (TextUtils.isEmpty(lastStackTrace) == false) {
            PPLog.Log("LAST CRASH: %s", lastStackTrace);
        } else {
            PPLog.Log("CRASH happened on last run");
        }

        int thisCrashesContiguousCount = 0;

        // PPLaunchNumber is already incremented for this launch, so currentLaunchNumber - 1 is the
        // launch that crashed and currentLaunchNumber - 2 is the one before it.
        if (lastCrashLaunchNumber == currentLaunchNumber - 2) {
            // Crashes on launches 2, 3, 4, 5 and 6 give counts 0, 1, 2, 3 and then 4, which is
            // above 3 and reverts the bundle.
            thisCrashesContiguousCount = contiguousCrashesCount + 1;

            if (thisCrashesContiguousCount > 3) {
                int crashLimit = 3;
                PPLog.Log("WARNING: %s contiguous crashes detected.", crashLimit);

                // Too many crashes in a row: fall back to the default bundle and restart the count
                PPDynamicBundleManager.revertToDefaultBundle();
                thisCrashesContiguousCount = 0;
            }
        }

        int loadedlaunchNumber = currentLaunchNumber - 1;

        // Record this crash
        defaults.setInteger(loadedlaunchNumber, "PPLastCrashLaunchNumber");
        defaults.setInteger(thisCrashesContiguousCount, "PPContiguousCrashesCount");
        // The stored trace is removed once logged, so it is not reported again.
        defaults.remove("PPLastCrashStackTrace");
        defaults.synchronize();
    }

    // Uses Crashlytics when an API key is configured, otherwise chains an own exception handler
    private void initCrashHandler() {

        UserDefaults defaults = new UserDefaults();
        // Increments the launch number before crash checks run, which didCrashOnLastRun relies on.
        int currentLaunch = defaults.integerForKey("PPLaunchNumber") + 1;
        defaults.setInteger(currentLaunch, "PPLaunchNumber");
        defaults.synchronize();

        String apiKey = PPAppUtils.getApplicationMetaData("io.fabric.ApiKey");
        if (apiKey != null && !apiKey.equals("0000000000000000000000000000000000000000")) {

            // Crashlytics reports crashes of the previous run through this listener, which feeds
            // the same counting as the internal handler.
            CrashlyticsListener listener = new CrashlyticsListener() {
                @Override
                public void crashlyticsDidDetectCrashDuringPreviousExecution() {
                    // Shim for custom crash handler below
                    didCrashOnLastRun();
                }
            };


            CrashlyticsCore core = new CrashlyticsCore.Builder()
                    .listener(listener)
                    .build();
            Fabric.with(Application.context(), new Crashlytics.Builder().core(core).build());

            Crashlytics.setString("PPVersion", PPConfig.versionName());

            PPLog.Log("Initialised Crashlytics %s", Crashlytics.getInstance().getVersion());
            isCrashlyticsEnabled = true;
        } else {
            PPLog.Log("Will not initialise Crashlytics, chaining internal exception handler");
            // The current default handler is saved so crashes still reach it after ours has
            // recorded them.
            ppOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    ppCustomExceptionHandler(t, e);
                }
            });

            // The flag written by ppCustomExceptionHandler during the crashed run is cleared
            // before counting, so each crash is counted once.
            if (defaults.boolForKey("PPDidCrashOnLastRun")) {
                defaults.remove("PPDidCrashOnLastRun");
                defaults.synchronize();

                didCrashOnLastRun();
            }
        }
    }

    /**
     * Records the crash and its stack trace synchronously, then passes it on to the earlier
     * handler.
     */
    private void ppCustomExceptionHandler(Thread thread, Throwable exception) {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(true, "PPDidCrashOnLastRun");

        String stackTrace = Log.getStackTraceString(exception);
        defaults.setObject(stackTrace, "PPLastCrashStackTrace");
        defaults.synchronize();

        if (ppOldExceptionHandler != null) {
            ppOldExceptionHandler.uncaughtException(thread, exception);
        }
    }


    /**
     * Keyed by task name, so at most one change of each kind is pending and a newer one replaces
     * the older.
     */
    private ConcurrentHashMap<String, PagedDocTask>pagedDocTaskQueue = new ConcurrentHashMap<String, PagedDocTask>();
    /**
     * True while the delayed processing loop is scheduled, so adding a task does not start a
     * second loop.
     */
    private boolean pagedDocTaskQueueRunning = false;

    /**
     * A pending change: toggle is used for night mode and sizeIndex for font size; the other field
     * is left at its default.
     */
    private class PagedDocTask {
        PagedDocTask(String name, boolean switchOnOff){
            this.name = name;
            this.toggle = switchOnOff;
        }

        PagedDocTask(String name, int sizeIndex) {
            this.name = name;
            this.sizeIndex = sizeIndex;
        }

        String name;
        boolean toggle;
        int sizeIndex;
    }

    /**
     * Does nothing when the mode is unchanged; otherwise clears render state, stores the mode,
     * records it and notifies observers.
     */
    private void setNightModeImpl(boolean night) {
        UserDefaults defaults = new UserDefaults();
        boolean nightMode = defaults.boolForKey("KGNightMode");

        if (nightMode != night) {
            DocumentManager.sharedManager().clearRenderState();
            if (_scrapbook != null) {
                _scrapbook.clearRenderState();
            }

            defaults.setBool(night, "KGNightMode");
            defaults.synchronize();

            KGAnalyticsManager.sharedInstance().trackNightModeChanged(night);

            NotificationCenter.postNotification("PPNightModeChangeNotification", null);
        }
    }

    public boolean setNightMode(boolean night) {
        // Always returns true; the change itself may be applied up to 0.5 s later.
        return addPagedDocTaskToQueue(new PagedDocTask("PPNightModeChangeNotification", night));
    }

    private boolean addPagedDocTaskToQueue(PagedDocTask task) {

        // A newer task of the same kind replaces one still queued
        pagedDocTaskQueue.put(task.name, task);

        if (pagedDocTaskQueueRunning == false) {
            // When no loop is running, the first task is applied at once.
            processPagedDocTaskQueue();
        }

        return true;
    }

    /**
     * Applies one task per pass and checks again 0.5 s later, stopping when a pass finds the queue
     * empty; a font change followed at once by a night mode change applies the second 0.5 s after
     * the first.
     */
    private void processPagedDocTaskQueue() {
        if (pagedDocTaskQueue.isEmpty() == false) {
            pagedDocTaskQueueRunning = true;

            // Enumeration order of ConcurrentHashMap keys is not insertion order, so with both
            // kinds pending either may be applied first.
            String name = pagedDocTaskQueue.keys().nextElement();
            if (name != null) {
                PagedDocTask task  = pagedDocTaskQueue.remove(name);
                if (task != null) {
                    switch (task.name) {
                        case "PPTextSizeChangeNotification":
                            setContentFontSizeImpl(task.sizeIndex);
                            break;
                        case "PPNightModeChangeNotification":
                            setNightModeImpl(task.toggle);
                            break;
                    }
                }
            }
            PPDispatchUtils.performNewSelectorAfterDelay(this, "processPagedDocTaskQueue", null, 0.5);
        } else {
            pagedDocTaskQueueRunning = false;
        }
    }

}
