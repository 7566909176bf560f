package com.altero.pugpig.net.auth;

/**
 * Pugpig account provider (sign in, subscription check, edition credentials) from the
 * "Authorisation" config.
 */
public class PPPugpigAuthorisation implements Authorisation {

    public String name() {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean hasLoggedIn() {
        throw new UnsupportedOperationException("unwritten");
    }

    /** The "user:pass" this account shares for every feed of its host, or null. */
    public String globalAuthCredentials() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void updateSubscriptionStateIfPossible() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public String key() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler) {
        throw new UnsupportedOperationException("unwritten");
    }
}
