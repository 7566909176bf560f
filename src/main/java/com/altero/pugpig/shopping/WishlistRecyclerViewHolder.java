/*
 * Binds one wishlist item to a row view. The constructor finds and themes the text and icon views
 * and wires the link, delete and share clicks, and bindData fills them for the current item.
 * Clicks act on whichever item was bound most recently and do nothing before the first bind.
 * Delete is handed to a callback from the adapter, share asks the shared manager for the product's
 * JSON and folder, and link opens the item's URL in a browser.
 */
package com.altero.pugpig.shopping;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTextView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

import org.json.JSONObject;

public class WishlistRecyclerViewHolder extends RecyclerView.ViewHolder {

    private final ImageView image;
    private final ImageView link;
    private final ImageView share;
    private final ImageView delete;
    /**
     * Static, so the first holder's price paint flags become the base for every row; bindData adds
     * or drops strike-through on top of this base, so the flag never builds up across rebinds.
     */
    private static int defaultTextFlags = 0;
    /**
     * Taken from the image view's layout params at creation and passed to the bitmap loader on
     * each bind.
     */
    private final Size imageSize;

    private PPImageViewBitmapLoader bitmapLoader;

    /**
     * Set by bindData; null until the first bind, which the click handlers check.
     */
    private ProductVariant productVariant = null;
    private final RunnableWith<ProductVariant> onDelete;

    public WishlistRecyclerViewHolder(View v, PPImageViewBitmapLoader bitmapLoader, RunnableWith<ProductVariant> onDelete) {
        super(v);

        this.bitmapLoader = bitmapLoader;
        this.onDelete = onDelete;

        // Zero means not yet captured, so the flags are read from the first inflated row.
        if (defaultTextFlags == 0) {
            defaultTextFlags = ((TextView) v.findViewById(R.id.price)).getPaintFlags();
        }

        title = PPTheme.styleTextView((PPTextView) v.findViewById(R.id.title), "Wishlist.Products.List.Title.", Typeface.NORMAL, 20);
        variant = PPTheme.styleTextView((PPTextView) v.findViewById(R.id.variant), "Wishlist.Products.List.Subtitle.", Typeface.NORMAL, 14);
        price = PPTheme.styleTextView((PPTextView) v.findViewById(R.id.price), "Wishlist.Products.List.Price.", Typeface.BOLD, 18);
        description = PPTheme.styleTextView((PPTextView) v.findViewById(R.id.description), "Wishlist.Products.List.Description.", Typeface.NORMAL, 14);

        image =(ImageView) v.findViewById(R.id.image);
        imageSize = new Size(image.getLayoutParams().width, image.getLayoutParams().height);

        link = PPTheme.styleImageView((ImageView) v.findViewById(R.id.link), "Wishlist.Products.List.Icon");
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productVariant != null) {
                    if (productVariant.link != null && !productVariant.link.isEmpty()) {
                        try {
                            // A malformed link makes new URL throw; the error is logged and
                            // nothing opens.
                            PPBrowserHelper.openURL(new URL(productVariant.link));
                        } catch (Exception e) {
                            PPLog.Log("Wishlist unable to open link %s (%s)", productVariant.link, e.getMessage());
                        }
                    }
                }
            }
        });

        delete = PPTheme.styleImageView((ImageView) v.findViewById(R.id.delete), "Wishlist.Products.List.Icon");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (productVariant!=null) {
                    // The adapter's callback performs the actual removal and the list refresh.
                    onDelete.run(productVariant);
                }
            }
        });



        share = PPTheme.styleImageView((ImageView) v.findViewById(R.id.share), "Wishlist.Products.List.Icon");
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productVariant!=null) {
                    KGAnalyticsManager.sharedInstance().trackWishlistShare(productVariant.toString());
                    // The base URL is the product's wishlist folder, where its images were copied;
                    // productJSON returns null if the product is no longer cached.
                    URL baseURL=  WishlistManager.sharedManager().documentBaseURL(productVariant.productID);
                    JSONObject json = WishlistManager.sharedManager().productJSON(productVariant.productID);
                    ShoppingUtils.shareProduct(productVariant.productID, productVariant.variant, json, baseURL);
                }
            }
        });
    }


    /**
     * Null or empty content hides the view entirely; otherwise it is shown, and text is set only
     * on TextViews, so icons such as link are just made visible.
     */
    private void bindView(View view, String content) {

        if (content==null || content.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (view instanceof TextView)
                ((TextView)view).setText( content );
            }

        }

    public void bindData(ProductVariant pv, int position) {
        this.productVariant = pv;

        //clear out brief flash of previous image
        bindView(image, pv.image);
        if (pv.image!=null && !pv.image.isEmpty()) {
            bitmapLoader.loadImageViewFromMemoryCache(image,
                    URLUtils.fileURLWithPath(pv.image),
                    imageSize);
        }

        bindView(title, pv.title);
        bindView(variant, pv.variantDescription);
        bindView(price, pv.price);
        bindView(description, pv.description);
        // The link icon appears only when the item has a link.
        bindView(link, pv.link);

        // A stock of exactly "0" strikes through the price; any other value, null included, clears
        // the strike.
        if ("0".equals(pv.stock)) {
            price.setPaintFlags(defaultTextFlags | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price.setPaintFlags(defaultTextFlags);
        }
    }

    /**
     * Declared here but assigned in the constructor, like the fields above.
     */
    private final PPTextView title;
    private final PPTextView variant;
    private final PPTextView price;
    private final PPTextView description;
}
