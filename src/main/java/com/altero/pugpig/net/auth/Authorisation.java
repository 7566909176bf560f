/*
 * The contract each access provider meets, so that documents can check purchases under the
 * provider's key and ask it for download credentials.
 */
package com.altero.pugpig.net.auth;

/**
 * A provider of access to paid documents: it tells whether a product is purchased and hands out
 * the credentials to download it.
 */
public interface Authorisation {

    /** Kind of change a provider reports in "KGAuthChangeNotification" (userInfo key "type"). */
    enum ChangeType {
        restore,
        error,
        subscribe,
        purchase
    }

    /** Category scheme under which documents name this provider's product id. */
    String key();

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    /**
     * Answers through completionHandler, with either credentials or an AuthError.
     */
    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler);
}
