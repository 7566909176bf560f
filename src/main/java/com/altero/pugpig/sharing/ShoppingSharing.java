/*
 * Builds plain-text share intents for a single product read from its JSON, filling title and text
 * templates with product fields and, where a variant is named, variant fields. The first product
 * image is copied to the file location given by FileSharingProvider and attached as a stream.
 * canShare has to run before getIntents because it is what fills resolvedPackages. The image is
 * prepared only once per instance, on the first intent that is built, and its URI is then reused
 * for every later intent.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    
    /**
     * Stays null until canShare runs with a non-null product.
     */
    private List<Intent> resolvedPackages;
    private String titleFormat;
    private String textFormat;
    private final JSONObject product;
    private final String variant;
    private final URL documentBaseURL;
    private Uri shareImageUri;
    
    /**
     * Set after the first attempt, whether it succeeded or not, so a missing or bad image is not
     * looked up again.
     */
    private boolean hasPreparedImageToShare = false;
    
    public ShoppingSharing(JSONObject product, String variant, URL baseURL) {
        super();
        titleFormat = "%title%";
        textFormat = "%content%";
        this.product = product;
        this.variant = variant;
        this.documentBaseURL = baseURL;
    }

    /**
     * Deletes whatever is at the shared path, copies the source file there and returns the
     * provider's URI for it, or null when the provider gives no path. There is only one shared
     * path, so each call overwrites the file from the last one.
     */
    private Uri getImageUri(String path) {
        String outFilePath = FileSharingProvider.getSharedFilePath();
        if (outFilePath != null) {
            // remove any file already exists
            FileManager.removeItemAtPath(outFilePath);
            
            // then copy to where the FileSharingProvider wants it
            FileManager.copyItemAtPath(path, outFilePath);
            
            return FileSharingProvider.getSharedFileUri();
        }
        
        return null;
    }
    
    
    private String title() {
        String string = this.titleFormat;
        string = stringReplaceWithSizeLimit(string, "title", ShoppingUtils.getProductItem(product, "title"), 0);
        // %url% is replaced with a plain replace, not through stringReplaceWithSizeLimit.
        return string.replace("%url%", ShoppingUtils.getProductItem(product, "link"));
    }

    private String text() {
        String string = this.textFormat;
        
        string = stringReplaceWithSizeLimit(string, "title", ShoppingUtils.getProductItem(product, "title"), 0);
        // Subtitle and description pass 1024 and 2048 as the size argument, while the other
        // placeholders pass 0.
        string = stringReplaceWithSizeLimit(string, "subtitle", ShoppingUtils.getProductItem(product, "subtitle"), 1024);
        string = stringReplaceWithSizeLimit(string, "description", ShoppingUtils.getProductItem(product, "description"), 2048);
        string = stringReplaceWithSizeLimit(string, "url", ShoppingUtils.getProductItem(product, "link"), 0);
        
        string = stringReplaceWithSizeLimit(string, "variant", ShoppingUtils.getProductVariantItem(product, variant, "description"), 0);
        
        String variantPrice = ShoppingUtils.getProductVariantItem(product, variant, "price");
        // getProductVariantItem returns an empty string when no variant is named or the lookup
        // fails. For example, variant "red" with no "price" key gives "", and the product-level
        // price is used instead.
        if (variantPrice == null || variantPrice.isEmpty()) {
            variantPrice = ShoppingUtils.getProductItem(product, "price");
        }
        string = stringReplaceWithSizeLimit(string, "price", variantPrice, 0);
        
        String variantStock = ShoppingUtils.getProductVariantItem(product, variant, "stock");
        if (variantStock == null || variantStock.isEmpty()) {
            variantStock = ShoppingUtils.getProductItem(product, "stock");
        }
        string = stringReplaceWithSizeLimit(string, "stock", variantStock, 0);
        
        return string;
    }
    
    @Override
    public boolean canShare() {
        // With a null product the list is not built, so a fresh instance reports false.
        if (product != null) {
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");
        }
        
        return resolvedPackages != null && resolvedPackages.size() > 0;
    }
    
    @Override
    public List<Intent> getIntents() {
        List<Intent> result = new ArrayList<Intent>();
        // Relies on canShare having filled resolvedPackages first.
        for (Intent intent : resolvedPackages) {
            String pkg = intent.getPackage();
            String cls = intent.getComponent().getClassName();
            
            // skip the com.twidroid Facebook plugin activity
            if (pkg.equals("com.twidroid")
                    && cls.equals("com.twidroid.activity.PluginShareFacebook")) {
                continue;
            }
            
            // Title and text are rebuilt for each intent from the current formats, and they come
            // out the same for every intent.
            intent.putExtra(Intent.EXTRA_SUBJECT, title());
            intent.putExtra(Intent.EXTRA_TEXT, text());
            
            if (!hasPreparedImageToShare) {
                try {
                    // JSONObject.get throws for a missing key, so a product without "images" goes
                    // to the catch below rather than skipping this branch.
                    if (product.get("images") != null) {
                        JSONArray imagesList = (JSONArray) product.get("images");
                        if (imagesList.length() > 0) {
                            String image = (String) imagesList.get(0);
                            if (image != null && !image.isEmpty()) {
                                // The image is resolved against the document base URL, and that
                                // URL's path is then used as a local file path for the copy.
                                shareImageUri = getImageUri(URLUtils.URLByAppendingPathComponent(documentBaseURL, image).getPath());
                            }
                        }
                    }
                } catch (JSONException | ClassCastException e) {
                    PPLog.Log("Product share exception: %s -> %s",
                            "images", e.getMessage());
                }
                hasPreparedImageToShare = true;
            }
            
            if (shareImageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            }
            
            result.add(intent);
        }
        return result;
    }
    
    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }
    
    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

}
