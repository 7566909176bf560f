/*
 * Keeps the app-wide set of authorisation providers, which setup() builds once from the config:
 * publisher accounts in pugpigAuths, plus at most one single-edition and one subscription store
 * provider, each also registered with DocumentManager. The account queries (subscriber, logged in,
 * user info, shared credentials) scan pugpigAuths in config order and take the first match, while
 * the store checks go to the subscription provider. resetAuthorisationProviders undoes setup so
 * that it can run again.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the configured authorisation providers (publisher accounts, app store purchases) and answers
 * who may read what.
 */
public class PPPurchasesManager {
    /**
     * Created on the first sharedManager() call; the lock covers only that creation.
     */
    private static PPPurchasesManager sharedManager;

    public List<PPPugpigAuthorisation> pugpigAuths = new ArrayList<PPPugpigAuthorisation>();
    /**
     * Keeps repeated setup() calls from adding providers twice; resetAuthorisationProviders clears
     * it.
     */
    private boolean providersSetUp = false;

    // App store providers: single editions and the subscription ("Store" google).
    private GoogleAuthorisation singleItemAuth;
    private GoogleSubscriptionAuthorisation subscriptionAuth;

    public static synchronized PPPurchasesManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    /**
     * Creates the providers the config's "Authorisation" list names, each once.
     */
    public void setup() {
        // Entries are added in config order, which later decides which account answers first.
        if (!providersSetUp) {
            providersSetUp = true;
            for (Object provider : PPConfig.sharedConfig().authProviders()) {
                addAuthorisationProvider((Dictionary) provider);
            }
        }
    }

    /**
     * A "pugpig" (or unnamed) store is a publisher account; a "google" store sells single editions
     * ("SKU Prefix") or a subscription ("Subscription SKU") through Google Play, with the purchase
     * exchanged for credentials at its "Endpoint".
     */
    private void addAuthorisationProvider(Dictionary provider) {
        String store = (String) provider.objectForKey("Store");
        // A missing "Store" means a publisher account; store names match case-insensitively.
        if (store == null || store.equalsIgnoreCase("pugpig")) {
            PPPugpigAuthorisation auth = new PPPugpigAuthorisation(provider);
            pugpigAuths.add(auth);
            DocumentManager.sharedManager().addAuthorisation(auth);
        } else if (store.equalsIgnoreCase("google")) {
            // The public key is set on the class before either store provider is made.
            GoogleAuthorisation.setPublicKey(PPConfig.sharedConfig().googlePlayPublicKey());
            String endpoint = (String) provider.objectForKey("Endpoint");
            String subscriptionSku = (String) provider.objectForKey("Subscription SKU");
            // One entry makes one kind: a "Subscription SKU" wins and "SKU Prefix" is then
            // ignored; a later google entry of the same kind replaces the field.
            if (subscriptionSku != null) {
                subscriptionAuth = new GoogleSubscriptionAuthorisation(endpoint, subscriptionSku, PPPugpigAuthorisation.deviceId());
                DocumentManager.sharedManager().addAuthorisation(subscriptionAuth);
            } else {
                singleItemAuth = new GoogleAuthorisation(endpoint, (String) provider.objectForKey("SKU Prefix"), PPPugpigAuthorisation.deviceId());
                DocumentManager.sharedManager().addAuthorisation(singleItemAuth);
            }
        } else {
            PPLog.Log("PPPurchasesManager: no provider for store %s", store);
        }
    }

    /** Signs every account out and drops every provider; setup() makes them again. */
    public void resetAuthorisationProviders() {
        // Each account is signed out before removal, which clears its stored keys and posts an
        // auth change.
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            auth.signOut();
            DocumentManager.sharedManager().removeAuthorisation(auth);
        }
        pugpigAuths.clear();
        // The array may hold nulls, hence the check; store providers also lose all their
        // NotificationCenter registrations.
        for (GoogleAuthorisation auth : new GoogleAuthorisation[]{singleItemAuth, subscriptionAuth}) {
            if (auth != null) {
                NotificationCenter.removeObserver(auth, null, null);
                DocumentManager.sharedManager().removeAuthorisation(auth);
            }
        }
        singleItemAuth = null;
        subscriptionAuth = null;
        providersSetUp = false;
    }

    /** A subscriber may read every edition; anyone may read one a provider says is bought. */
    public boolean isCurrentlyAuthorisedFor(Document document) {
        // A subscriber through any provider reads every edition; otherwise the document's own
        // purchase flag decides.
        return isSubscriber() || document.isPurchased();
    }

    /** Hands a link no one else took to the accounts (a sign-in token by link); true when one took it. */
    public boolean forwardExternalUri(Uri uri) {
        // Accounts are asked in config order, and the first that accepts the link stops the loop.
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.handleExternalUri(uri)) {
                return true;
            }
        }
        return false;
    }

    /** Shared credentials as "user:pass", or null: those of the first signed-in provider that has them. */
    public String globalAuthCredentials() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            String credentials = auth.globalAuthCredentials();
            if (credentials != null) {
                return credentials;
            }
        }
        return null;
    }

    /** The first signed-in account's user info, or null when no one is signed in. */
    public Dictionary userInfo() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasLoggedIn()) {
                return auth.userInfo();
            }
        }
        return null;
    }

    public boolean isSubscriber() {
        return isPugpigSubscriber() || isAppStoreSubscriber();
    }

    public boolean isPugpigSubscriber() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.isSubscriber()) {
                return true;
            }
        }
        return false;
    }

    /** The store says the subscription is owned. */
    public boolean isAppStoreSubscriber() {
        // Needs a subscription provider from the config; without one this is false.
        return subscriptionAuth != null && subscriptionAuth.hasPurchasedProductIdentifier(subscriptionAuth.subscriptionProductId());
    }

    public boolean isLoggedIn() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasLoggedIn()) {
                return true;
            }
        }
        return false;
    }

    public boolean canBuySubscription() {
        return subscriptionAuth != null;
    }

    /**
     * Starts the store's purchase of the subscription; the store's refusal is shown unless the
     * user cancelled it. The provider announces the outcome as an auth change.
     */
    public void buySubscription() {
        if (subscriptionAuth == null) {
            return;
        }
        KGAnalyticsManager.sharedInstance().trackSubscriptionAction();
        // Both analytics events fire before the purchase starts, whether or not it completes.
        KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(subscriptionAuth.subscriptionProductId());
        subscriptionAuth.requestCredentialsForProductIdentifier(subscriptionAuth.subscriptionProductId(), new AuthCompletionHandler() {
            @Override
            public void run(String productId, String user, String password, Dictionary headers, AuthError error) {
                // Success needs nothing here; the handler only reports errors, skipping
                // cancellations and errors without a message.
                if (error != null && !error.userCancelled() && error.getMessage() != null) {
                    new AlertView(null, error.getMessage(), null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String) null).show();
                }
            }
        });
    }

    /** Asks the stores again for what the store account owns; the providers announce the answer. */
    public void restorePurchases() {
        for (GoogleAuthorisation auth : new GoogleAuthorisation[]{singleItemAuth, subscriptionAuth}) {
            if (auth != null) {
                auth.restorePurchases();
            }
        }
    }

    /** Never null. */
    public String nameOfSingleItemAppStore() {
        // "googleplay" when a single-edition store provider exists, else an empty string.
        return (singleItemAuth != null) ? "googleplay" : "";
    }

    /** Never null. */
    public String nameOfSubscriptionAppStore() {
        return (subscriptionAuth != null) ? "googleplay" : "";
    }
}
