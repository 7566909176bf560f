/*
 * Keeps a wishlist of product variants in memory and mirrors it to three JSON files under one root
 * folder. index.json lists product/variant pairs in order, cache.json maps each product ID to its
 * product JSON, and metadata.json holds a few keys from the last refresh. Construction creates the
 * folder and rebuilds the in-memory list by joining index entries with cache entries. Add, remove,
 * clear and refresh rewrite the files and then normally run the registered change listeners.
 * Product images are copied into a subfolder named by the product ID, and copying and deletion are
 * limited to paths that canonicalise inside the root. sharedManager lazily creates the single
 * instance that the other shopping classes here use.
 */
package com.altero.pugpig.shopping;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPJSONUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishlistManager {

    /**
     * In-memory items in index order, rebuilt by loadWishlist and appended by addToWishlist;
     * wishlist() hands out this same list, so the adapter reads it live.
     */
    private final ArrayList<ProductVariant> wishlistItems = new ArrayList<>();
    private URL metaDataFile;
    private URL indexFile;
    private URL cacheFile;
    private String saveRootFolder;
    /**
     * Listeners run synchronously, in registration order, after a load, add, remove or clear.
     */
    private final ArrayList<Runnable> onChangeDelegates = new ArrayList<>();

    private static WishlistManager sharedInstance = null;

    /**
     * The folder is created before the file URLs are built and loadWishlist runs, so later writes
     * have a directory. The listener list is still empty here, so the initial load notifies
     * nobody.
     */
    public WishlistManager(String rootFolder) {
        super();

        saveRootFolder = rootFolder;

        if (!FileManager.isDirectoryAtPath(saveRootFolder)) {
            FileManager.createDirectoryAtPath(saveRootFolder, true);
        }

        this.indexFile = URLUtils.fileURLWithPath(
                StringUtils.stringByAppendingPathComponent(saveRootFolder, "index.json") );

        this.cacheFile = URLUtils.fileURLWithPath(
                StringUtils.stringByAppendingPathComponent(saveRootFolder, "cache.json") );

        this.metaDataFile = URLUtils.fileURLWithPath(
                StringUtils.stringByAppendingPathComponent(saveRootFolder, "metadata.json") );

        loadWishlist();
    }


    /**
     * Created on the first call with a root of the caches directory plus "KGWishlist"; later calls
     * return the same instance.
     */
    public static WishlistManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new WishlistManager( StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGWishlist") );
        }
        return sharedInstance;
    }

    /**
     * Returns null rather than throwing for an index outside 0..size-1.
     */
    private ProductVariant wishlistItem(int index) {
        ProductVariant productVariant = null;

        if (index>=0 && index<wishlistItems.size()) {
            productVariant = wishlistItems.get(index);
        }

        return productVariant;
    }


    /**
     * Linear scan that matches with ProductVariant.equals; -1 means not found.
     */
    private int wishlistItemIndex(ProductVariant productVariant) {
        int index = -1;

        for (int i = 0; i < wishlistItems.size(); i++) {
            ProductVariant pv = wishlistItem(i);

            if (pv!=null && pv.equals(productVariant)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Builds a probe ProductVariant from the two values and relies on equals to match it against
     * stored items.
     */
    private boolean inWishlist(String productID, String variant) {
        return wishlistItemIndex(new ProductVariant(productID, variant)) >= 0;
    }


    /**
     * Fills display fields from the product JSON. Variant-level price and stock win, and the
     * product-level value is used only when the variant one is null or empty: a variant price of
     * "" with a product price of "20" gives "20". The first image path is made absolute under this
     * product's wishlist folder, where updateProductCacheContents copies the images.
     */
    private void populateProductVariant(ProductVariant productVariant, JSONObject prod) {
        productVariant.title = ShoppingUtils.getProductItem(prod, "title");
        productVariant.subtitle = ShoppingUtils.getProductItem(prod, "subtitle");
        productVariant.description = ShoppingUtils.getProductItem(prod, "description");
        productVariant.link = ShoppingUtils.getProductItem(prod, "link");
        productVariant.variantDescription = ShoppingUtils.getProductVariantItem(prod, productVariant.variant, "description");
        productVariant.price = ShoppingUtils.getProductVariantItem(prod, productVariant.variant, "price");

        if (productVariant.price==null || productVariant.price.isEmpty()) {
            productVariant.price = ShoppingUtils.getProductItem(prod, "price");
        }

        productVariant.stock = ShoppingUtils.getProductVariantItem(prod, productVariant.variant, "stock");

        if (productVariant.stock==null || productVariant.stock.isEmpty()) {
            productVariant.stock = ShoppingUtils.getProductItem(prod, "stock");
        }

        productVariant.stock = ShoppingUtils.getProductVariantItem(prod, productVariant.variant, "stock");

        if (productVariant.stock==null || productVariant.stock.isEmpty()) {
            productVariant.stock = ShoppingUtils.getProductItem(prod, "stock");
        }

        productVariant.stock = ShoppingUtils.getProductVariantItem(prod, productVariant.variant, "stock");

        if (productVariant.stock==null || productVariant.stock.isEmpty()) {
            productVariant.stock = ShoppingUtils.getProductItem(prod, "stock");
        }

        productVariant.image = ShoppingUtils.getProductArrayItem(prod, "images", 0);
        if (!TextUtils.isEmpty(productVariant.image)) {
            productVariant.image = StringUtils.stringByAppendingPathComponent(wishlistBasePath(productVariant.productID), productVariant.image);
        }
    }

    private void notifyOnChangeDelegates() {
        for (Runnable runnable : onChangeDelegates) {
            runnable.run();
        }
    }

    /**
     * Overwrites index.json whole with the array's UTF-8 JSON text.
     */
    private void saveProductsIndex(@NonNull JSONArray products) {
        byte[] index = StringUtils.stringDataUsingEncoding(products.toString(), "UTF-8");
        DataUtils.writeToURL( index, indexFile);
    }

    private void saveProductsCache(@NonNull JSONObject cache) {
        byte[] data = StringUtils.stringDataUsingEncoding(cache.toString(), "UTF-8");
        DataUtils.writeToURL( data, cacheFile);
    }


    /**
     * Only RefreshURL, Comments and ProductEmail are kept; putOpt skips a key whose value is
     * absent, so the file may hold fewer than three keys.
     */
    private void saveMetaData(@NonNull JSONObject products) {
        JSONObject metaData = new JSONObject();
        try {
            metaData.putOpt( "RefreshURL", products.opt("RefreshURL"));
            metaData.putOpt( "Comments", products.opt("Comments"));
            metaData.putOpt( "ProductEmail", products.opt("ProductEmail"));
        } catch (Exception err) {
            PPLog.Log("Wishlist failed to saveMetaData");
        }

        byte[] data = StringUtils.stringDataUsingEncoding( metaData.toString(), "UTF-8");
        DataUtils.writeToURL( data, metaDataFile);
    }

    /**
     * A missing or unparsable index.json yields an empty array, so callers never get null.
     */
    @NonNull
    public JSONArray loadProductsIndex() {
        JSONArray productsIndex;
        try {
            String fileContent = StringUtils.stringWithContentsOfURL(indexFile);
            productsIndex = new JSONArray(fileContent);
        } catch (Exception e) {
            PPLog.Log("Wishlist failed to load products index");
            productsIndex = new JSONArray();
        }

        return productsIndex;
    }

    @NonNull
    private JSONObject loadProductsCache() {
        JSONObject productsGroups;
        try {
            String fileContent = StringUtils.stringWithContentsOfURL(cacheFile);
            productsGroups = new JSONObject(fileContent);
        } catch (Exception e) {
            PPLog.Log("Wishlist failed to loadProductsCache");
            productsGroups = new JSONObject();
        }

        return productsGroups;
    }

    /**
     * Reads metadata.json on every call and returns an empty object on any failure.
     */
    public JSONObject metaData() {
        JSONObject metaData;

        try {
            String fileContent = StringUtils.stringWithContentsOfURL(metaDataFile);
            metaData = new JSONObject(fileContent);
        } catch (Exception e) {
            PPLog.Log("Wishlist failed to metaData");
            metaData = new JSONObject();
        }

        return metaData;
    }

    /**
     * Stores the product JSON under its ID first, then copies each listed image from base/href to
     * rootFolder/productID/href. If "images" is missing or not an array, getJSONArray throws and
     * the error is logged, but the cache entry already put stays, without copied images.
     */
    private void updateProductCacheContents(JSONObject cache, @NonNull String productID, JSONObject prod, URL base) {
        try {
            cache.put(productID, prod);
            URL destBase = URLUtils.fileURLWithPath( wishlistBasePath(productID));
            JSONArray images = prod.getJSONArray("images");
            if (images != null) {
                for (int i = 0; i < images.length(); i++) {
                    String href = images.getString(i);
                    URL src = URLUtils.URLByAppendingPathComponent(base,href);
                    URL dest = URLUtils.URLByAppendingPathComponent(destBase, href);

                    // Both checks run on canonical paths: the product folder must sit inside the
                    // root, and the destination inside the product folder. An ID or href whose
                    // ".." segments escape is skipped, and the loop moves on to the next image.
                    if (!isPathInsideFolder(saveRootFolder, destBase.getPath())
                            || !isPathInsideFolder(destBase.getPath(), dest.getPath())) {
                        PPLog.Log("Wishlist skipping image outside wishlist folder: %s", href);
                        continue;
                    }

                    // Parent folders are made first so hrefs with subdirectories, such as
                    // images/a.jpg, can be copied.
                    String destFolder = StringUtils.stringByDeletingLastPathComponent(dest.getPath());
                    FileManager.createDirectoryAtPath(destFolder, true);

                    FileManager.copyItemAtURL(src, dest);
                }
            }
        } catch (Exception e) {
            PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
        }
    }

    /**
     * Canonicalisation resolves ".." and symbolic links before comparing. The separator is
     * appended so a sibling that shares a prefix is rejected: folder /x/wish and path /x/wishlist2
     * are compared against "/x/wish/", giving false. An IOException counts as outside.
     */
    private static boolean isPathInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rebuilds the list from disk by joining each index entry with its product in the cache.
     * Entries that fail are logged and dropped rather than ending the load.
     */
    private void loadWishlist() {
        wishlistItems.clear();

        JSONArray productsIndex = loadProductsIndex();
        JSONObject productsCache = loadProductsCache();

        for (int i = 0; i < productsIndex.length(); i++) {
            try {
                JSONObject entry = productsIndex.getJSONObject(i);
                ProductVariant pv = new ProductVariant(
                        entry.optString("product"),
                        entry.optString("variant", null)
                        );

                // Entries with no product ID are skipped silently; "variant" falls back to null
                // when absent.
                if (pv.productID==null || pv.productID.isEmpty())
                    continue;

                // getJSONObject throws when the product has no cache entry, so such an entry ends
                // in the catch below and is left out.
                JSONObject prod = productsCache.getJSONObject(pv.productID);
                if (prod!=null) {
                    populateProductVariant(pv, prod);
                    wishlistItems.add(pv);
                }
            } catch (Exception e) {
                PPLog.Log("Wishlist items deserialise item (%s) error: %s",i, e.getMessage());
            }
        }

        notifyOnChangeDelegates();
    }


    /**
     * Reads cache.json afresh; returns null when the file is unreadable or holds no object for
     * this ID.
     */
    public JSONObject productJSON(String productID) {
        JSONObject json;
        try {
            JSONObject productsCache = loadProductsCache();
            json = productsCache.getJSONObject(productID);
        } catch (Exception e){
            PPLog.Log("Wishlist could not load product JSON %s (%s)", productID, e.getMessage());
            json = null;
        }
        return json;
    }

    public URL documentBaseURL(String productID) {
        return URLUtils.fileURLWithPath(wishlistBasePath(productID));
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the files and the
     * listeners.
     */
    public ArrayList<ProductVariant> wishlist() {
        return wishlistItems;
    }


    /**
     * Per-product folder, used for image copies, image paths and deletion.
     */
    @NonNull
    private String wishlistBasePath(@NonNull String productID) {
        return StringUtils.stringByAppendingPathComponent(saveRootFolder, productID);
    }

    /**
     * A null productID is ignored. The in-memory item is added only after index.json is written.
     * If an exception occurs the item is not added, but listeners and analytics still run.
     */
    public void addToWishlist(String productID, String variant, JSONObject json, URL base) {

        if (productID==null)
            return;

        ProductVariant productVariant = new ProductVariant();

        productVariant.productID = productID;
        productVariant.variant = variant;
        populateProductVariant(productVariant, json);

        // productExists marks another variant of the same product already listed. In that case
        // cache.json and the images are left as they are, because the shared product entry is
        // already stored.
        boolean productExists = false;
        for (ProductVariant item : wishlistItems) {
            // An equal item already present ends the call with no write, notification or
            // analytics.
            if (item.equals(productVariant)) {
                return;
            }

            if (productVariant.productID.equals(item.productID)) {
                productExists = true;
            }
        }

        try {
            JSONObject entry = new JSONObject();
            entry.put("product", productVariant.productID);
            entry.put("variant", productVariant.variant);

            // The index is re-read from disk and appended to, rather than rebuilt from memory.
            JSONArray index = loadProductsIndex();
            index.put(entry);
            saveProductsIndex(index);

            if (!productExists) {
                JSONObject cache = loadProductsCache();
                updateProductCacheContents(cache, productVariant.productID, json, base);
                saveProductsCache(cache);
            }

            wishlistItems.add(productVariant);
        } catch (Exception e) {
            PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
        }

        notifyOnChangeDelegates();

        KGAnalyticsManager.sharedInstance().trackWishlistAdd(productVariant.toString());
    }




    /**
     * Does nothing unless an equal item is present. The memory list loses one equal item first.
     * Then index.json is rewritten without any matching entries. The product's cache entry and
     * folder go only when no other variant of it remains.
     */
    public void removeFromWishlist(String productID, String variant) {
        if (!inWishlist(productID, variant)) {
            return;
        }

        ProductVariant productVariant = new ProductVariant(productID, variant);
        wishlistItems.remove( productVariant );

        try {
            String fileContent = StringUtils.stringWithContentsOfURL(indexFile);
            JSONArray index = new JSONArray(fileContent);
            for (int idx = 0; idx < index.length(); idx++) {
                JSONObject entry = index.getJSONObject(idx);
                ProductVariant pv =
                        new ProductVariant(
                                entry.optString("product"),
                                entry.optString("variant", null));

                if (pv.equals(productVariant)) {
                    // Decrementing idx after a removal makes the loop re-check the slot that the
                    // next entry shifted into: with [A, B, B], removing B at 1 brings idx back to
                    // 1, so the second B is removed too.
                    PPJSONUtils.removeArrayItem(index, idx--);
                }
            }

            byte[] data = StringUtils.stringDataUsingEncoding(index.toString(), "UTF-8");
            DataUtils.writeToURL(data, indexFile);

        } catch (Exception e) {
            // On a read or parse failure the method returns here, after the memory list has
            // already changed, with no notification.
            PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
            return;
        }


        // productUnused means that no remaining variant uses this product. Only then are its cache
        // entry and image folder deleted.
        boolean productUnused = true;
        for (ProductVariant item : wishlistItems) {

            if (productVariant.productID.equals(item.productID)) {
                productUnused = false;
                break;
            }
        }

        if (productUnused) {
            try {

                JSONObject cacheContent = loadProductsCache();
                cacheContent.remove(productVariant.productID);
                saveProductsCache(cacheContent);

            } catch (Exception e) {
                PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
                return;
            }

            String productPath = wishlistBasePath(productVariant.productID);
            // The product folder is deleted only if it canonicalises inside the root.
            if (isPathInsideFolder(saveRootFolder, productPath)) {
                FileManager.removeItemAtPath(productPath);
            }
        }

        notifyOnChangeDelegates();

        KGAnalyticsManager.sharedInstance().trackWishlistRemove(productVariant.toString());
    }


    /**
     * Item names are joined for analytics before the list is emptied. The root folder is deleted
     * and recreated, and an empty index and cache are saved.
     */
    public void clearAll() {
        String cleared = TextUtils.join(", ", wishlistItems);
        if (FileManager.isDirectoryAtPath(saveRootFolder)) {
            FileManager.removeItemAtPath(saveRootFolder);
        }

        wishlistItems.clear();
        saveProductsIndex(new JSONArray());
        saveProductsCache(new JSONObject());


        FileManager.createDirectoryAtPath(saveRootFolder, true);

        notifyOnChangeDelegates();

        KGAnalyticsManager.sharedInstance().trackWishlistClear(cleared);
    }

    /**
     * Returns the same runnable so the caller can keep it for removeOnChangeListener.
     */
    public Runnable addOnChangeListener(Runnable runnable) {
        onChangeDelegates.add(runnable);
        return runnable;
    }

    /**
     * Removal goes by equals, so an anonymous runnable must be the same instance that was added.
     */
    public void removeOnChangeListener(Runnable runnable) {
        onChangeDelegates.remove(runnable);
    }


    /**
     * Refreshes cached JSON and images only for products already on the wishlist; other products
     * in the input are ignored. The in-memory items are then reloaded from the cache.
     */
    public void updateWishlist(JSONObject products, URL base) {
        // One cache object is loaded, updated for every listed item and saved once.
        JSONObject cache = loadProductsCache();

        for (ProductVariant productVariant: wishlistItems) {
            try {
                // A product absent from the input makes getJSONObject throw; the error is logged
                // and that item's cached JSON stays as before.
                JSONObject json = products.getJSONObject(productVariant.productID);
                if (json!=null) {
                    updateProductCacheContents(cache, productVariant.productID, json, base);
                }
            } catch (Exception e) {
                PPLog.Log("Wishlist failed to loadProductsCache");
            }
        }

        saveMetaData(products);
        saveProductsCache(cache);
        // Reloading fills the display fields again from the refreshed cache and notifies
        // listeners.
        loadWishlist();
    }

}
