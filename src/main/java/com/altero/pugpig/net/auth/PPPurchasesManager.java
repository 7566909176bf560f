package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpig.net.Document;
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

    public static synchronized PPPurchasesManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    public void setup() {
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

    /** Shared credentials as "user:pass", or null. */
    public String globalAuthCredentials() {
        throw new UnsupportedOperationException("unwritten");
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
