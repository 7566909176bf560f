/*
 * Reads string fields from a product's JSON. Whenever a key is missing, an index is out of range
 * or a value is not a string, the lookup logs the problem and returns an empty string.
 * shareProduct sets up a ShoppingSharing with title and text formats taken from string resources,
 * shows the chooser on the top activity and records the share in analytics.
 */
package com.altero.pugpig.shopping;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.ShoppingSharing;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingUtils {
    
    public static String getProductArrayItem(JSONObject jsonProduct, String key, int n) {
        String item = "";
        try {
            // JSONArray.get throws JSONException for an index outside the array, so that case also
            // returns "".
            item = (String)jsonProduct.getJSONArray(key).get(n);
        } catch (JSONException | ClassCastException e) {
            PPLog.Log("Product share exception: %s -> %s",
                    key, e.getMessage());
        }
        
        return item;
    }
    
    public static String getProductItem(JSONObject jsonProduct, String key) {
        String item = "";
        try {
            // A non-string value, such as a numeric price 9.99, throws ClassCastException and
            // returns "".
            item = (String)jsonProduct.get(key);
        } catch (JSONException | ClassCastException e) {
            PPLog.Log("Product share exception: %s -> %s",
                    key, e.getMessage());
        }
        
        return item;
    }
    
    public static String getProductVariantItem(JSONObject jsonProduct, String variant, String key) {
        String item = "";
        try {
            // With a null or empty variant nothing is read and the result is "".
            if(variant != null && !variant.isEmpty()) {
                JSONObject jsonVariants = (JSONObject)jsonProduct.get("variants");
                // get throws for a missing "variants" or variant key, so these null checks are
                // never reached on a missing key; that case ends up in the catch.
                if (jsonVariants != null) {
                    JSONObject jsonVariant = (JSONObject)jsonVariants.get(variant);
                    if (jsonVariant != null) {
                        item = (String)jsonVariant.get(key);
                    }
                }
            }
        } catch (JSONException | ClassCastException e) {
            PPLog.Log("Product share exception: %s -> %s",
                    key, e.getMessage());
        }
        
        return item;
    }
    
    public static void shareProduct(String productID, String variant, JSONObject jsonProduct, URL baseURL) {
        ShareManager manager = new ShareManager("Share via");
        
        ShoppingSharing shoppingSharing = new ShoppingSharing(jsonProduct, variant, baseURL);
        shoppingSharing.setTitleFormat(PPStringUtils.get(R.string.pugpig_sharing_shopping_titleformat));
        shoppingSharing.setTextFormat(PPStringUtils.get(R.string.pugpig_sharing_shopping_textformat));
        manager.addSharingService(shoppingSharing);
        
        // If the product cannot be shared, no chooser appears.
        manager.share();
        
        // Recorded whether or not a chooser was shown.
        KGAnalyticsManager.sharedInstance().trackProductShared(productID);
    }

}
