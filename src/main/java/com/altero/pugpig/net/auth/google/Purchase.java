// Stand-in for the Google Play in-app billing (IAB v3) helper's purchase record in this build: there
// is no billing service here (see IabHelper), so the stand-in never makes one.
package com.altero.pugpig.net.auth.google;

/**
 * A purchase as the store reports it: the SKU, the signed purchase JSON and its signature.
 */
public class Purchase {
    /**
     * The key under which Inventory.addPurchase stores this purchase.
     */
    private final String sku;
    /**
     * Kept exactly as given with the signature; nothing here parses or checks either, so sku need
     * not match the SKU inside this JSON.
     */
    private final String originalJson;
    private final String signature;

    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
