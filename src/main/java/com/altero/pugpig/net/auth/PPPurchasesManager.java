package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the configured authorisation providers (Pugpig accounts, app store purchases) and answers
 * who may read what.
 */
public class PPPurchasesManager {
    private static PPPurchasesManager sharedManager;

    public List<PPPugpigAuthorisation> pugpigAuths = new ArrayList<PPPugpigAuthorisation>();
    private boolean providersSetUp = false;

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
        if (!providersSetUp) {
            providersSetUp = true;
            for (Object provider : PPConfig.sharedConfig().authProviders()) {
                addAuthorisationProvider((Dictionary) provider);
            }
        }
    }

    private void addAuthorisationProvider(Dictionary provider) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void resetAuthorisationProviders() {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean isCurrentlyAuthorisedFor(Document document) {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean forwardExternalUri(Uri uri) {
        throw new UnsupportedOperationException("unwritten");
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

    public Dictionary userInfo() {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean isSubscriber() {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean isPugpigSubscriber() {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean isAppStoreSubscriber() {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean isLoggedIn() {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean canBuySubscription() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void buySubscription() {
        throw new UnsupportedOperationException("unwritten");
    }

    /** Never null. */
    public String nameOfSingleItemAppStore() {
        throw new UnsupportedOperationException("unwritten");
    }

    /** Never null. */
    public String nameOfSubscriptionAppStore() {
        throw new UnsupportedOperationException("unwritten");
    }
}
