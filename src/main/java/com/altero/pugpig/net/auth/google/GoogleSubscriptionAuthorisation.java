/*
 * Models a Google Play subscription: the constructor passes the subscription SKU to the superclass
 * as its SKU argument, and subscriptionMode answers true for the superclass to check.
 */
package com.altero.pugpig.net.auth.google;

/**
 * Google Play subscription: the provider's product id is the subscription's SKU, and owning it
 * opens every edition whose product id starts with it.
 */
public class GoogleSubscriptionAuthorisation extends GoogleAuthorisation {

    public GoogleSubscriptionAuthorisation(String endpoint, String subscriptionSku, String uuid) {
        super(endpoint, subscriptionSku, uuid);
    }

    @Override
    boolean subscriptionMode() {
        return true;
    }

    public String subscriptionProductId() {
        return skuPrefix;
    }
}
