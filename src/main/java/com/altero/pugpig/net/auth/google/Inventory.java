// Stand-in for the Google Play in-app billing (IAB v3) helper's inventory in this build: there is no
// billing service here (see IabHelper), so inventories it answers hold no purchases and no items
// for sale.
package com.altero.pugpig.net.auth.google;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store said about SKUs: their details (price; present = purchasable), the purchases
 * owned, and which SKUs have been looked up.
 */
public class Inventory {
    /**
     * SKUs already looked up, in the order added; addLookups adds each one only once and hasSku
     * searches the list linearly.
     */
    List mSkuLookups = new ArrayList();
    /**
     * Keyed by SKU; an entry means the store offers the item, and the price getters read its
     * price, price_currency_code and price_amount_micros fields.
     */
    final Map<String, JSONObject> mSkuMap = new HashMap<String, JSONObject>();
    /**
     * One purchase per SKU: a later addPurchase or addInventory replaces any earlier purchase of
     * the same SKU.
     */
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public JSONObject getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    /** Whether the SKU has already been looked up in the store. */
    public boolean hasSku(String sku) {
        return mSkuLookups.contains(sku);
    }

    /**
     * Copies the other inventory's details and purchases, the other's entry winning on a shared
     * SKU; its lookups are not merged.
     */
    public void addInventory(Inventory other) {
        mSkuMap.putAll(other.mSkuMap);
        mPurchaseMap.putAll(other.mPurchaseMap);
    }

    public void addLookups(List skus) {
        for (Object sku : skus) {
            if (!mSkuLookups.contains(sku)) {
                mSkuLookups.add(sku);
            }
        }
    }

    public void addPurchase(Purchase purchase) {
        // A null purchase throws NullPointerException here.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /** Formatted price, or null when the store offers no such item. */
    public String getPrice(String sku) {
        JSONObject details = getSkuDetails(sku);
        // With a null fallback, optString returns null when the details lack a price field.
        return (details == null) ? null : details.optString("price", null);
    }

    /** ISO 4217 currency code, or null when the store offers no such item. */
    public String getPriceCurrency(String sku) {
        JSONObject details = getSkuDetails(sku);
        return (details == null) ? null : details.optString("price_currency_code", null);
    }

    /** Price in the currency's units, or NaN when the store offers no such item. */
    public double getPriceValue(String sku) {
        JSONObject details = getSkuDetails(sku);
        // optLong gives 0 when price_amount_micros is missing, so such an item prices at 0.0; for
        // example, 1990000 micros gives 1.99.
        return (details == null) ? Double.NaN : details.optLong("price_amount_micros") / 1000000.0;
    }
}
