package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingViewController extends AppCompatViewController {
    /**
     * Built once by shoppingThemeJSON and shared by every instance, so theme changes made after
     * the first build are not picked up for the rest of the process.
     */
    private static String cachedThemeJSON = null;

    private URL productsURL = null;
    private URL launchURL = null;

    private android.webkit.WebView webView = null;
    private PPProgressBar loadingView = null;

    private Document sourceDocument = null;
    /**
     * Set from a background thread by loadProductsJSONTask; it stays null until that read
     * succeeds, and the product actions do nothing while it is null.
     */
    private JSONObject products = null;
    private final PPTheme theme = PPTheme.currentTheme();

    private void addAssetToThemeJSON(StringBuilder builder, String key) {
        key = key.replace('.', '_');

        String resourceName = key.toLowerCase(Locale.getDefault());
        int resID = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        if (resID != 0) {
            // Icons are local rather than web based
            builder.append('\'');
            builder.append(key.replace("_Icon_", "_IconFile_"));
            builder.append("' : '");
            builder.append("file:///android_res/drawable/");
            builder.append(resourceName);
            builder.append(".png");
            builder.append("', ");
        }
    }

    /**
     * Writes the entry only when the theme value is a String, so a missing or non-string value is
     * skipped. The key's dots become underscores. This is also used for non-colour keys such as
     * BorderWidth, because it copies the string as it is.
     */
    private void addColorToThemeJSON(StringBuilder builder, String key) {
        Object value = theme.entryForKey(key);
        if (value != null && String.class.isAssignableFrom(value.getClass())) {
            builder.append('\'');
            builder.append(key.replace('.', '_'));
            builder.append("' : '");
            builder.append((String) value);
            builder.append("', ");
        }
    }

    /**
     * The font size is looked up only when a font name exists, so a size without a font is never
     * emitted. The size is written under the font's key followed by _FontSize.
     */
    private void addFontToThemeJSON(StringBuilder builder, String key) {
        Object value = theme.entryForKey(key + ".Font");
        if (value != null && String.class.isAssignableFrom(value.getClass())) {
            builder.append('\'');
            builder.append(key.replace('.', '_'));
            builder.append("' : '");
            builder.append((String) value);
            builder.append("' ,");

            Object fontSizeValue = theme.entryForKey(key + ".FontSize");
            if (fontSizeValue != null && String.class.isAssignableFrom(fontSizeValue.getClass())) {
                builder.append('\'');
                builder.append((key + ".FontSize").replace('.', '_'));
                builder.append("' : '");
                builder.append((String) fontSizeValue);
                builder.append("', ");
            }
        }
    }

    /**
     * The product's JSON and the document's base folder go to the wishlist with the ID. Nothing is
     * added before the products JSON has loaded.
     */
    private void addToWishlist(String productID, String variant) {
        if (products != null && productID != null) {
            WishlistManager.sharedManager().addToWishlist(productID, variant, productJSON(productID), documentBaseURL());
        }
    }

    /**
     * Opens the product's "link" field in the browser. Nothing happens if the product is unknown
     * or the link does not parse as a URL.
     */
    private void buyProduct(String productID) {
        if (products != null && productID != null) {
            JSONObject product = productJSON(productID);

            if (product != null) {
                URL url = URLUtils.URLWithString(ShoppingUtils.getProductItem(product, "link"));
                if (url != null)
                    PPBrowserHelper.openURL(url);
            }
        }
    }

    /**
     * Web contents debugging is turned on only on KitKat and later, and only when the app is built
     * debuggable.
     */
    private void configureWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Context context = getContext();
            if (context != null) {
                Context appContext = context.getApplicationContext();
                if (appContext != null) {
                    int isDebuggable = appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
                    if (isDebuggable != 0) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
            }
        }

        // The page is loaded with a file base URL, so it may read other file URLs. Universal
        // access is still off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        webView.setWebViewClient(new ShoppingWebViewClient());
    }

    @Nullable
    private URL documentBaseURL() {
        String filePath = sourceDocument.cache().filePathForURL(sourceDocument.sourceURL());
        return URLUtils.URLByDeletingLastPathComponent(URLUtils.fileURLWithPath(filePath));
    }

    private URL normalizeFileURL(URL url) {
        if (url != null && url.getProtocol().equals("file")) {
            return URLUtils.URLWithString("file://" + url.getFile());
        }
        return url;
    }

    /**
     * Returns null for an unknown ID instead of throwing, so callers only need a null check.
     */
    private JSONObject productJSON(String productID) {
        if (products == null || productID == null)
            return null;

        try {
            return products.getJSONObject(productID);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads the href of the products link on page 0. It returns null when the data source has no
     * page 0, and otherwise whatever the query gives.
     */
    public static URL productURLFromDocument(Document document) {
        // Find captain page
        AtomEntry captainPage = PPDataSourceUtils.entryForPageNumber(document.dataSource(), 0);
        if (captainPage != null) {
            String productPath = "//atom:link[@rel='http://type.pugpig.com/things/products']/@href";

            return captainPage.urlFromQuery(productPath);
        }

        return null;
    }

    /**
     * Static, so at most one refresh runs in the whole process, across every document. It is set
     * before the task starts and cleared on each path out of RefreshProductTask that the code
     * handles.
     */
    private static boolean isRefreshingProducts = false;

    /**
     * A call made while a refresh is running is dropped, not queued. Only products URLs with the
     * file protocol start a refresh.
     */
    public static void refreshProductsForDocument(Document sourceDocument) {
        if (isRefreshingProducts) {
            return;
        }

        URL url = productURLFromDocument(sourceDocument);
        if ((url != null) && (url.getProtocol() != null) && (url.getProtocol().equals("file")))  {

            isRefreshingProducts = true;
            //NOTE: url is currently fileURL. We need to "convert" it to interweb url so we can check for updates and download changes
            new RefreshProductTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceDocument, url);
        }
    }

    /**
     * Reads the local products JSON and checks its RefreshURL.refreshlink. If cache age is turned
     * off, or the cached copy of that link is stale, it downloads the link and clears the flag in
     * the download callback. Otherwise it clears the flag at once. The wishlist is then updated
     * from the JSON already read, without waiting for the download.
     */
    private static class RefreshProductTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            Document document = (Document) objects[0];
            URL productsURL = (URL) objects[1];

            try {
                String jsonString = StringUtils.stringWithContentsOfURL(productsURL);
                if (jsonString != null) {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    //Check if refresh link exists. If yes -> check if download is needed
                    final JSONObject refreshurl = jsonObject.optJSONObject("RefreshURL");
                    // getString throws when RefreshURL has no refreshlink. The catch below then
                    // clears the flag, and the wishlist update is skipped.
                    URL refreshlink = refreshurl != null ? URLUtils.URLWithString(refreshurl.getString("refreshlink")) : null;

                    if ((refreshlink != null) && (!DocumentManager.useCacheAge() || document.cache().isURLStale(refreshlink))) {
                        document.cache().downloadURL(refreshlink, new RunnableWith<Boolean>() {
                            @Override
                            public void run(Boolean success) {
                                PPLog.Log("Products %srefreshed", success ? "" : "failed to ");
                                isRefreshingProducts = false;
                            }
                        });

                    } else {
                        isRefreshingProducts = false;
                    }

                    // The folder holding the products file is the base for the wishlist's relative
                    // product paths. For example, .../issue/products.json gives .../issue/.
                    URL productsBaseURL = URLUtils.URLByDeletingLastPathComponent(productsURL);
                    WishlistManager.sharedManager().updateWishlist(jsonObject, productsBaseURL);
                } else {
                    isRefreshingProducts = false;
                }
            } catch (JSONException e) {
                PPLog.Log("Products JSON invalid for document %s", document.uuid());
                isRefreshingProducts = false;
            }

            return null;
        }
    }

    /**
     * Runs on the thread pool and assigns products from that thread. If the file is unreadable,
     * products stays null. If the JSON is invalid, the error is logged.
     */
    private class loadProductsJSONTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... objects) {
            try {
                String jsonString = StringUtils.stringWithContentsOfURL(productsURL);
                if (jsonString != null)
                    ShoppingViewController.this.products = new JSONObject(jsonString);
            } catch (JSONException e) {
                PPLog.Log("Products JSON invalid for document %s", ShoppingViewController.this.sourceDocument.uuid());
            }

            return null;
        }
    }

    private void removeFromWishlist(String productID, String variant) {
        if (products != null && productID != null) {
            WishlistManager.sharedManager().removeFromWishlist(productID, variant);
        }
    }

    /**
     * The product may be null here if the ID is not in the JSON. The share still goes ahead with
     * the ID and variant.
     */
    private void shareProduct(String productID, String variant) {
        if (products != null && productID != null) {
            JSONObject product = productJSON(productID);
            ShoppingUtils.shareProduct(productID, variant, product, documentBaseURL());
        }
    }

    /**
     * Returns a run of 'key' : 'value', pairs, each followed by a comma, which replaces $THEME$ in
     * the template. Entries with no theme value or no drawable are left out. The wishlist display
     * entry is always added last.
     */
    private String shoppingThemeJSON() {

        if (cachedThemeJSON == null) {
            StringBuilder builder = new StringBuilder();

            addColorToThemeJSON(builder, "Document.Products.Title.TextColor");
            addFontToThemeJSON(builder, "Document.Products.Title");

            addColorToThemeJSON(builder, "Document.Products.Subtitle.TextColor");
            addFontToThemeJSON(builder, "Document.Products.Subtitle");

            addColorToThemeJSON(builder, "Document.Products.Price.TextColor");
            addFontToThemeJSON(builder, "Document.Products.Price");

            addColorToThemeJSON(builder, "Document.Products.Description.TextColor");
            addFontToThemeJSON(builder, "Document.Products.Description");

            addColorToThemeJSON(builder, "Document.Products.BackgroundColor");
            addColorToThemeJSON(builder, "Document.Products.InformationBackgroundColor");
            addColorToThemeJSON(builder, "Document.Products.Toolbar.BackgroundColor");
            addColorToThemeJSON(builder, "Document.Products.Toolbar.TintColor");
            addColorToThemeJSON(builder, "Document.Products.NavigationTintColor");
            addColorToThemeJSON(builder, "Document.Products.NavigationBackgroundColor");

            addColorToThemeJSON(builder, "Document.Products.IconColor");
            addColorToThemeJSON(builder, "Document.Products.IconBackgroundColor");

            addColorToThemeJSON(builder, "Document.Products.Gallery.BackgroundColor");
            addColorToThemeJSON(builder, "Document.Products.Gallery.SelectedColor");
            addColorToThemeJSON(builder, "Document.Products.BorderColor");
            addColorToThemeJSON(builder, "Document.Products.BorderWidth");
            addColorToThemeJSON(builder, "Document.Products.Overlay.TextColor");
            addFontToThemeJSON(builder, "Document.Products.Overlay");

            // Assets
            addAssetToThemeJSON(builder, "Document.Products.Icon.Close");
            addAssetToThemeJSON(builder, "Document.Products.Icon.Forward");
            addAssetToThemeJSON(builder, "Document.Products.Icon.Back");
            addAssetToThemeJSON(builder, "Document.Products.Icon.Share");
            addAssetToThemeJSON(builder, "Document.Products.Icon.Wishlist");
            addAssetToThemeJSON(builder, "Document.Products.Icon.Buy");
            addAssetToThemeJSON(builder, "Document.Products.Icon.Gallery");
            addAssetToThemeJSON(builder, "Document.Products.Icon.Delete");

            builder.append("'Document_Products_IconDisplay_Wishlist': 'block',");

            cachedThemeJSON = builder.toString();
        }
        return cachedThemeJSON;
    }

    /**
     * This must come before viewDidLoad, which calls toString on both URLs. The JSON load runs in
     * parallel with view setup, so product actions can arrive before products is set.
     */
    public void initWithURL(Document forDocument, URL fromURL, URL withLaunchURL) {
        sourceDocument = forDocument;
        productsURL = normalizeFileURL(fromURL);
        launchURL = withLaunchURL;

        //Load products JSON
        new loadProductsJSONTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        //Main holder View
        FrameLayout holder = new FrameLayout(getContext());
        holder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        view().addView(holder);

        //Loading view
        loadingView = new PPProgressBar(getContext());

        // The spinner is a square, sized by the wishlist icon height.
        int widthHeight = PPTheme.dimenResourceValueInPixels(R.dimen.shopping_wishlist_icon_height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthHeight, widthHeight);
        layoutParams.gravity = Gravity.CENTER;

        loadingView.setLayoutParams(layoutParams);
        loadingView.setBackgroundColor(Color.TRANSPARENT);
        holder.addView(loadingView);

        webView = new WebView(getContext());

        FrameLayout.LayoutParams webViewLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The top margin keeps the page clear of the status bar.
        webViewLayoutParams.topMargin = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);

        webView.setLayoutParams(webViewLayoutParams);
        webView.setVisibility(View.GONE);

        holder.addView(webView);

        configureWebView();

        // Get the HTML for the webView from the local Assets so we can interrogate it.
        URL url = URLUtils.URLWithString("file:///android_asset/shopping/index.html");

        // If the template can't be read, nothing is loaded, and the spinner stays on a blank
        // holder.
        String htmlShoppingString = StringUtils.stringWithContentsOfURL(url);
        if (htmlShoppingString != null) {

            // Used as the fallback when the theme has no string value for
            // Document.Products.BackgroundColor.
            String backgroundColorString = "#4a6eb4";

            // Set the spinner
            Object value =  theme.entryForKey("Document.Products.BackgroundColor");
            if (value != null && String.class.isAssignableFrom(value.getClass()))
                backgroundColorString = (String) value;

            int backgroundColor = PPColorUtils.colorFromString(backgroundColorString);
            // When the colour string does not parse, the spinner, holder and WebView keep their
            // default colours. The raw string is still put into the template.
            if (backgroundColor != PPColorUtils.NO_COLOR_PROVIDED)
            {
                // The spinner uses the text colour chosen for this background, so it stays visible
                // on it.
                int textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);

                loadingView.getIndeterminateDrawable().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                holder.setBackgroundColor(backgroundColor);
                webView.setBackgroundColor(backgroundColor);
            }

            //Apply theme and products url info
            String html = htmlShoppingString.replace("$THEME$", shoppingThemeJSON())
                    .replace("$PRODUCTSURL$", productsURL.toString())
                    .replace("$LAUNCHURL$", launchURL.toString())
                    .replace("$DOCUMENT_PRODUCTS_BACKGROUND_COLOR$", backgroundColorString)
                    .replace("$PRODUCTSINWISHLIST$", WishlistManager.sharedManager().loadProductsIndex().toString());

            // Using the asset page as the base URL lets relative paths in the template resolve
            // against the shopping asset folder. Passing null for the MIME type and encoding
            // leaves the defaults to WebView.
            webView.loadDataWithBaseURL("file:///android_asset/shopping/index.html", html, null, null, null);
        }
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
    }

    private class ShoppingWebViewClient extends WebViewClient {

        private boolean handleUrl(String url)
        {
            if (url == null || !url.startsWith("pugpig://shopping/"))
                return false;

            URL urlObj = URLUtils.URLWithString(url);
            if (urlObj == null)
                return true;

            Dictionary queryParams = URLUtils.URLQueryParameters(urlObj);

            // This is an exact match, so a ready URL with a query is not recognised.
            if (urlObj.getFile().equals("/ready")) {
                //Allow web to inform us that it is ready
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            } else if (urlObj.getFile().startsWith("/close")) {
                dismissViewController();
            } else if (urlObj.getFile().startsWith("/share")) {
                String productID = (String) queryParams.objectForKey("productID");
                String variant = (String) queryParams.objectForKey("variant");
                shareProduct(productID, variant);
            } else if (urlObj.getFile().startsWith("/buy")) {
                String productID = (String)queryParams.objectForKey("productID");
                buyProduct(productID);
            } else if (urlObj.getFile().startsWith("/analytics/screenview")) {
                String screenName = (String)queryParams.objectForKey("screenName");
                // A screen view with no screenName is ignored.
                if (screenName != null)
                    KGAnalyticsManager.sharedInstance().setScreen(screenName, sourceDocument);
            } else if (urlObj.getFile().startsWith("/analytics/event")) {
                String eventAction = (String)queryParams.objectForKey("eventAction");
                String eventCategory = (String)queryParams.objectForKey("eventCategory");

                // An event needs both an action and a category. The label, if there is one, is
                // sent as the only extra value.
                if (eventAction != null && eventCategory != null) {
                    String label = (String)queryParams.objectForKey("eventLabel");
                    ArrayList<String> additional = new ArrayList<String>();
                    if (label != null)
                        additional.add(label);
                    KGAnalyticsManager.sharedInstance().trackCurrentScreenEvent(eventAction, eventCategory, additional);
                }
            } else if (urlObj.getFile().startsWith("/addToWishlist")) {
                String productID = (String) queryParams.objectForKey("productID");
                String variant = (String) queryParams.objectForKey("variant");
                addToWishlist(productID, variant);
            } else if (urlObj.getFile().startsWith("/removeFromWishlist")) {
                String productID = (String) queryParams.objectForKey("productID");
                String variant = (String) queryParams.objectForKey("variant");
                removeFromWishlist(productID, variant);
            }

            return true;
        }

        // The String overload is deprecated from API 24, where the request overload is used instead
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url){
            // From API 24 the request overload handles navigation, so this one declines there.
            // That way each URL goes through handleUrl only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return false;
            }

            return handleUrl(url);
        }
    }
}
