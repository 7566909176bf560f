/*
 * Provides two wishlist actions on the shared manager: a confirmation dialog before clearing every
 * item, and a plain-text email of the list. The email's recipients and subject come from the
 * ProductEmail metadata saved by the last wishlist refresh, with resource strings as defaults.
 */
package com.altero.pugpig.shopping;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;

import org.json.JSONObject;

public class WishlistUtils {
    /**
     * The dialog is attached to the current top activity and can't be dismissed by back or by
     * tapping outside, so the user must pick a button.
     */
    public static void confirmClearAll() {
        AlertDialog dlg =
                new AlertDialog.Builder(Application.topActivity())
                        .setTitle(PPStringUtils.get(R.string.pugpig_wishlist_clear_title))
                        .setMessage(PPStringUtils.get(R.string.pugpig_wishlist_clear_message))
                        .setCancelable(false)
                        .setPositiveButton( PPStringUtils.get(R.string.pugpig_wishlist_clear_clearbutton),
                                new DialogInterface.OnClickListener() {
                                    // Clearing runs on the button's click after the dialog is
                                    // dismissed, and the manager then notifies its listeners.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        WishlistManager.sharedManager().clearAll();
                                    }
                                }
                        )
                        .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel),
                                new DialogInterface.OnClickListener() {
                                    // Cancel needs no action because AlertDialog buttons dismiss
                                    // the dialog themselves.
                                    public void onClick(DialogInterface dialog, int id) {}
                                }
                        )
                        .create();
        dlg.show();
    }

    public static void shareListByEmail() {
        // Analytics receives the comma-joined items before the body is built.
        KGAnalyticsManager.sharedInstance().trackWishlistShare(TextUtils.join(", ", WishlistManager.sharedManager().wishlist()));
        String title =  PPStringUtils.get(R.string.pugpig_wishlist_share_title);
        String productNameText = PPStringUtils.get(R.string.pugpig_wishlist_share_productname);
        String skuText = PPStringUtils.get(R.string.pugpig_wishlist_share_sku);
        String priceText = PPStringUtils.get(R.string.pugpig_wishlist_share_price);
        String quantityText = PPStringUtils.get(R.string.pugpig_wishlist_share_quantity);
        // The body starts with the title and a blank line, then has one block per item.
        StringBuilder sb = new StringBuilder( PPStringUtils.userFormat("%s\n\n",title));
        for (ProductVariant pv : WishlistManager.sharedManager().wishlist()) {

            String name = pv.title != null ? pv.title : "";
            String sku = pv.productID;
            String price = pv.price!=null?pv.price:"";
            // A variant description is added in brackets: title Shoe with variant Red gives Shoe
            // (Red).
            if (pv.variantDescription!=null && !pv.variantDescription.isEmpty()) {
                name = PPStringUtils.userFormat("%s (%s)", name, pv.variantDescription);
            }

            // Name, SKU and price each become their own labelled line only when non-empty, so a
            // missing value leaves no bare label.
            if (!name.isEmpty()) { name = PPStringUtils.userFormat("%s: %s\n", productNameText ,name); }
            if (!sku.isEmpty()) { sku = PPStringUtils.userFormat("%s: %s\n", skuText, sku); }
            if (!price.isEmpty()) { price = PPStringUtils.userFormat("%s: %s\n", priceText, price); }

            // Every block begins with a dashed rule and ends with the quantity label and a fixed
            // count of 1.
            sb.append( PPStringUtils.userFormat(
                    "-----------------------------\n%s%s%s%s:1\n",
                    name, sku, price, quantityText) );
        }


        String subject = PPStringUtils.get(R.string.pugpig_wishlist_share_subject);
        String email = "";

        JSONObject meta = WishlistManager.sharedManager().metaData();
        // A subject or address in the saved ProductEmail object overrides the default; a malformed
        // object is logged and the defaults stay.
        if (meta.has("ProductEmail")) {
            try {
                JSONObject productEmail = meta.getJSONObject("ProductEmail");
                if (productEmail.has("subject")) {
                    subject = productEmail.getString("subject");
                }

                if (productEmail.has("address")) {
                    email = productEmail.getString("address");
                }
            } catch (Exception err) {
                PPLog.Log("WishlistUtils: Failed to read ProductEmail");
            }
        }


        // The address string is split on commas, so one metadata value can list several
        // recipients.
        PPSharingUtils.composeEmail(email.split(","),
                subject,
                sb.toString()
        );
    }
}
