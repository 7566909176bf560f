/*
 * Forwards the app's analytics callbacks to a Google Analytics Tracker as screen views, events and
 * e-commerce purchase hits. init builds the tracker from a settings Dictionary and must run before
 * any other method, since every send goes through _tracker and the dimension map it creates. The
 * map of custom dimension indices to values is shared state: syncContext rebuilds it from the
 * context, global and user properties, and most hits copy it onto their builder.
 * customDimensionsForContext writes into that same map and clears the custom screen properties, so
 * its calls affect later hits. Most track methods first call super and then send one event.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KGGoogleAnalytics extends KGAnalyticsContext
{
    /**
     * Screen name set on the tracker for purchase hits; it stays the tracker's screen name until
     * the next screen view sets another.
     */
    private final static String KGTransactionScreen = "/Transaction";
    /**
     * Event category for background and internal events, used in place of the current screen name.
     */
    private final static String KGInternalCategory = "/Internal";

    /**
     * Sentinel from indexForCustomDimension for keys that give no usable index; no real index can
     * equal it because only indices of 18 or more are accepted.
     */
    private final static int NotFound = Integer.MIN_VALUE;

    /**
     * Created in init; each later send relies on it, so calls made before init fail.
     */
    private Tracker _tracker;
    /**
     * Index-to-value map copied onto screen views and most events; indices 1 to 13 are the fixed
     * slots below, and user-defined ones start at 18.
     */
    private HashMap<Integer,String> _customDimensions;

    /**
     * Reads tracker settings from the configuration Dictionary, creates and configures the
     * tracker, starts a background lookup of the advertising ID, and installs an uncaught
     * exception reporter.
     */
    @Override
    public Object init(Dictionary data)
    {
        // With no tracking ID configured, trackingId is null and is passed to newTracker unchanged.
        String trackingId = (String)data.objectForKey("Google Analytics Tracking ID");
        // A missing "Anonymize IP" entry means anonymisation is on; only an explicit value can
        // turn it off.
        boolean anonymizeIP = data.objectForKey("Anonymize IP")==null ? true : data.boolForKey("Anonymize IP");
        // -1 means "leave the SDK's dispatch period alone"; for example an entry of 30 is applied
        // as 30, while no entry keeps -1 and the setter below is skipped. A configured 0 is
        // applied.
        int dispatchPeriod = -1;
        boolean advertising = false;
        
        if (data.objectForKey("Dispatch Period")!=null) dispatchPeriod = data.integerForKey("Dispatch Period");
        if (data.objectForKey("Enable Advertising Features")!=null) advertising = data.boolForKey("Enable Advertising Features");
        
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.context());
        _tracker = analytics.newTracker(trackingId);
        _tracker.setAnonymizeIp(anonymizeIP);
        _tracker.enableAdvertisingIdCollection(advertising);
        
        // The map must exist before syncContext or any hit builder runs, as they read and write it
        // without creating one.
        _customDimensions = new HashMap<Integer,String>();
        
        // The advertising ID lookup blocks and the Play services client refuses to run it on the
        // main thread, so it runs on its own thread; its result is only logged.
        new Thread(new Runnable()
                   {
                       @Override
                       public void run()
                       {
                           try
                           {
                               AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(Application.context());
                               PPLog.Log("GoogleAnalytics: Advertising ID (IDFA): %s (limited ? %s)",info.getId(),info.isLimitAdTrackingEnabled());
                           }
                           catch (Exception e)
                           {
                               // Any failure, such as Play services being unavailable, is only
                               // logged and does not affect tracker setup.
                               PPLog.Log("GoogleAnalytics: Failed to get Advertising ID (IDFA): %s",e.getLocalizedMessage());
                           }
                       }
                   }).start();

        // Only a configured non-negative period reaches the SDK.
        if (dispatchPeriod>=0) analytics.setLocalDispatchPeriod(dispatchPeriod);

        // The new reporter wraps the previous default handler, so uncaught exceptions are reported
        // to Analytics and then passed on to whatever handler was installed before.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(_tracker, Thread.getDefaultUncaughtExceptionHandler(), Application.context()));
        // The value returned is whatever the base class init returns.
        return super.init(data);
    }

    @Override
    public void setAppName(String name)
    {
        super.setAppName(name);
        
        // The tracker's app name is set after the base class records it, so both stay in step.
        _tracker.setAppName(name);
    }

    @Override
    public void setVersion(String version)
    {
        super.setVersion(version);
        
        _tracker.setAppVersion(version);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageView)
    {
        // The cast picks the two-argument overload, which then sends the screen view with no
        // document.
        setPageViewInPageControl(pageView, (Document)null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageView, Document doc)
    {
        super.setPageViewInPageControl(pageView, doc);
        // The screen name comes from the base class for this page and document;
        // sendScreenViewEvent re-syncs dimensions before sending.
        sendScreenViewEvent(screenNameForPage(pageView, doc));
    }

    @Override
    public void setScreen(String screen)
    {
        super.setScreen(screen);
        // Each setScreen overload lets the base class record the screen and then sends one screen
        // view with the same name; the document or scrapbook is used only by the base class.
        sendScreenViewEvent(screen);
    }

    @Override
    public void setScreen(String screen, Document doc)
    {
        super.setScreen(screen, doc);
        sendScreenViewEvent(screen);
    }

    @Override
    public void setScreen(String screen, Scrapbook scrapbook)
    {
        super.setScreen(screen, scrapbook);
        sendScreenViewEvent(screen);
    }

    // custom
    // -----------------------------------------------------------------------
    
    @Override
    public void setEnabled(boolean isEnabled)
    {
        // Opt-out is set on the shared GoogleAnalytics instance, so it covers every tracker in the
        // app and not just this one; the base class is not called.
        GoogleAnalytics.getInstance(Application.context()).setAppOptOut(!isEnabled);
    }

    // dimensions
    // -----------------------------------------------------------------------

    /**
     * Indices for custom dimensions in GA.
     */
    class KGGACustomDimensions
    {
        /**
         * Fixed dimension slots; the first four are filled on every syncContext, the next five
         * from a page context, and URL and Error only on copies made for single share or download
         * events.
         */
        public final static int Feed = 1;
        public final static int Orientation = 2;
        public final static int Connectivity = 3;
        public final static int SubscriberStatus = 4;
        public final static int EditionName = 5;
        public final static int EditionCost = 6;
        public final static int PageType = 7;
        public final static int PageNumber = 8;
        public final static int PageName = 9;
        public final static int Section = 10;
        public final static int Author = 11;
        public final static int URL = 12;
        public final static int Error = 13;
    }

    /**
     * Returns the live map, not a copy, so any put by a caller changes what later hits send.
     */
    HashMap<Integer,String> customDimensions()
    {
        return _customDimensions;
    }

    void setCustomDimensions(HashMap<Integer,String> dimensions)
    {
        _customDimensions = dimensions;
    }

    /**
     * Writes the page values from ctxt, then any custom screen properties whose keys give an
     * index, into the shared map and returns that same map. Keys absent from ctxt leave earlier
     * values in place, so a page name from a previous page can remain. Callers that add one-off
     * values copy the result first.
     */
    private HashMap<Integer,String> customDimensionsForContext(Dictionary ctxt)
    {
        HashMap<Integer,String> dims = customDimensions();
        
        if (ctxt.objectForKey("KGAnalyticsContextEditionName")!=null) dims.put(KGGACustomDimensions.EditionName,(String)ctxt.objectForKey("KGAnalyticsContextEditionName"));
        if (ctxt.objectForKey("KGAnalyticsContextEditionCost")!=null) dims.put(KGGACustomDimensions.EditionCost,(String)ctxt.objectForKey("KGAnalyticsContextEditionCost"));
        if (ctxt.objectForKey("KGAnalyticsContextPageType")!=null) dims.put(KGGACustomDimensions.PageType,(String)ctxt.objectForKey("KGAnalyticsContextPageType"));
        if (ctxt.objectForKey("KGAnalyticsContextPageNumber")!=null) dims.put(KGGACustomDimensions.PageNumber,(String)ctxt.objectForKey("KGAnalyticsContextPageNumber"));
        if (ctxt.objectForKey("KGAnalyticsContextPageName")!=null) dims.put(KGGACustomDimensions.PageName,(String)ctxt.objectForKey("KGAnalyticsContextPageName"));
        if (ctxt.objectForKey("KGAnalyticsContextSection")!=null) dims.put(KGGACustomDimensions.Section,(String)ctxt.objectForKey("KGAnalyticsContextSection"));
        if (ctxt.objectForKey("KGAnalyticsContextAuthor")!=null) dims.put(KGGACustomDimensions.Author,(String)ctxt.objectForKey("KGAnalyticsContextAuthor"));

        // Only keys that indexForCustomDimension maps to an index of 18 or more are kept; other
        // screen properties are ignored here.
        for (String key : customScreenProperties().allKeys())
        {
            Integer index = indexForCustomDimension(key);
            // index is an Integer and NotFound an int, so the comparison unboxes and compares
            // values rather than references.
            if (index!=NotFound) dims.put(index, (String)customScreenProperties().objectForKey(key));
        }
        
        // Clear custom screen properties now they have been used.
        setCustomScreenProperties(null);
        
        return dims;
    }

    /**
     * Builds one event carrying category, action, label and the given dimensions, and sends it
     * through the tracker; a null dimensions map sends no custom dimensions.
     */
    private void trackEvent(String action, String category, String label, Number value, HashMap<Integer,String> dimensions)
    {
        HitBuilders.EventBuilder builder = createEventBuilder(dimensions);
        _tracker.send(builder.setCategory(category).setAction(action).setLabel(label).build());
    }

    Integer indexForCustomDimension(String key)
    {
        final String BaseURL = "http://schema.pugpig.com/custom_analytics/";
        
        Integer index = NotFound;
        
        if (key.startsWith(BaseURL))
        {
            // replace removes every occurrence of the base URL, not only the leading one.
            String name = key.replace(BaseURL, "");
            int position = name.indexOf('#');
            if (position!=-1)
            {
                // Integer.decode also accepts hex or a sign, so "#0x14" gives 20; a suffix that is
                // not a number throws NumberFormatException to the caller.
                Integer indexTmp = Integer.decode(name.substring(position+1));
                // Only indices from 18 upwards are accepted as custom dimensions
                if (indexTmp>=18) index = indexTmp;
            }
        }

        return index;
    }


    // private
    // -----------------------------------------------------------------------

    @Override
    public void syncContext()
    {
        // Set custom dimensions from Dictionary context
        HashMap<Integer,String> dimensions = customDimensionsForContext(context());
        if (dimensions==null) dimensions = new HashMap<Integer,String>();

        // Get global context info
        dimensions.put(KGGACustomDimensions.Feed, (String) context().objectForKey("KGAnalyticsContextFeed"));
        dimensions.put(KGGACustomDimensions.Orientation,(String)context().objectForKey("KGAnalyticsContextOrientation"));
        dimensions.put(KGGACustomDimensions.Connectivity,(String)context().objectForKey("KGAnalyticsContextConnectivity"));
        dimensions.put(KGGACustomDimensions.SubscriberStatus,(String)context().objectForKey("KGAnalyticsContextSubscriberStatus"));

        // Get user context info
        String uid = null;

        for (String key : customUserProperties().allKeys())
        {
            Integer index = indexForCustomDimension(key);
            if (index!=NotFound)
            {
                String data = null;
                Object property = customUserProperties().objectForKey(key);

                // A list property contributes its first element; an empty list, or a value that is
                // neither a list nor a String, adds nothing.
                if (property instanceof ArrayList<?>)
                {
                    ArrayList<String> list = (ArrayList<String>)property;
                    if (list.size()>0) data = list.get(0);
                }
                else if (property instanceof String)
                {
                    data = (String)property;
                }

                if (data!=null)
                {
                    dimensions.put(index,data);
                    // The user ID is only picked up when the UserID key also carries an index of
                    // 18 or more, because this check sits inside the index test above.
                    if (key.contains("http://schema.pugpig.com/custom_analytics/UserID")) uid = data;
                }
            }
        }
        
        // uid stays null when no user property supplied a UserID value.
        _tracker.set("&uid", uid);
        
        setCustomDimensions(dimensions);
    }

    /**
     * Syncs dimensions before sending so the screen view carries current context; the screen name
     * set on the tracker is also used by later hits sent without one.
     */
    private void sendScreenViewEvent(String screenName)
    {
        syncContext();
        
        _tracker.setScreenName(screenName);

        HitBuilders.ScreenViewBuilder builder = createScreenViewBuilder();
        _tracker.send(builder.build());
    }

    /**
     * Copies every entry of the shared map onto a new screen view builder, so it must run after
     * syncContext to reflect current context.
     */
    private HitBuilders.ScreenViewBuilder createScreenViewBuilder()
    {
        HashMap<Integer,String> dimensions = customDimensions();

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        
        for (Map.Entry<Integer,String> entry : dimensions.entrySet())
        {
            builder.setCustomDimension(entry.getKey(), entry.getValue());
        }
        
        return builder;
    }

    /**
     * Used by trackEvent; internal events pass null and so send no custom dimensions.
     */
    private HitBuilders.EventBuilder createEventBuilder(HashMap<Integer,String> dimensions)
    {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        
        if (dimensions!=null)
        {
            for (Map.Entry<Integer,String> entry : dimensions.entrySet())
            {
                builder.setCustomDimension(entry.getKey(), entry.getValue());
            }
        }
        
        return builder;
    }

    // navigation
    // -----------------------------------------------------------------------

    @Override
    public void setFeedName(String feedName)
    {
        // Re-syncs so the new feed name, read from context in syncContext, is in the map before
        // the next hit.
        super.setFeedName(feedName);
        syncContext();
    }

    @Override
    public void setCustomUserProperties(Dictionary properties)
    {
        super.setCustomUserProperties(properties);
        // Re-syncs so dimension indices and the user ID taken from the new user properties apply
        // to the next hit.
        syncContext();
    }

    // ecommerce
    // -----------------------------------------------------------------------

    private void trackPurchaseForTransaction(String category, String productID, String currencyCode, double price, String transactionID, String storeProvider, String itemCategory)
    {
        syncContext();
        
        HitBuilders.ScreenViewBuilder builder = createScreenViewBuilder();

        Product product = new Product();
        ProductAction action = new ProductAction(ProductAction.ACTION_PURCHASE);
        
        product.setId(productID).setQuantity(1).setPrice(price).setCategory(itemCategory);
        action.setTransactionId(transactionID).setTransactionAffiliation(storeProvider).setTransactionRevenue(price);
        
        builder.addProduct(product).setProductAction(action);
        // The currency goes in the raw "&cu" parameter and is only set when given; without it no
        // currency is sent with the hit.
        if (currencyCode!=null) builder.set("&cu", currencyCode);

        _tracker.setScreenName(category);
        
        PPLog.Log("Sending e-commerce transaction (%s Purchase) event with data:\n"+
                  "\tStore Provider %s\n"+
                  "\tProduct ID: %s\n"+
                  "\tTransaction ID: %s\n"+
                  "\tPrice: %f\n"+
                  "\tCurrency: %s",category,storeProvider,productID,transactionID,price,currencyCode);
        
        _tracker.send(builder.build());
    }

    // tracking
    // -----------------------------------------------------------------------

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook)
    {
        super.trackAddToScrapbook(scrapbook);
        
        // The dimensions come from the base class context for no page and no document, merged into
        // the shared map; the label is the page name held in the context.
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, null));
        trackEvent("AddToScrapbook", currentScreen(), (String)context().objectForKey("KGAnalyticsContextPageName"), null, dimensions);
    }

    @Override
    public void trackApplicationReset()
    {
        super.trackApplicationReset();
        // The single-argument trackEvent uses the current screen as category, no label and the
        // shared dimensions; the other no-label events below follow the same path.
        trackEvent("ApplicationReset");
    }

    @Override
    public void trackCustomHTMLInteraction(String descriptor)
    {
        super.trackCustomHTMLInteraction(descriptor);
        
        // A descriptor "video=3" yields label "video" and value 3; "video=abc" yields value null
        // because parsing fails; "video" alone yields value null since there is no second
        // component.
        ArrayList<String> components = StringUtils.componentsSeparatedByString(descriptor, "=");
        String label = components!=null && components.size()>0 ? components.get(0) : null;
        Integer value = null;

        if (components.size()>1 && components.get(1)!=null)
        {
            try { value = Integer.parseInt(components.get(1)); }
            catch (NumberFormatException e) { value = null; }
        }
        
        // The parsed number is passed as value; the event itself is sent by the five-argument
        // trackEvent.
        trackEvent("CustomHTMLInteraction", label, value);
    }

    @Override
    public void trackDeepLinkOpened(Uri uri)
    {
        super.trackDeepLinkOpened(uri);
        // A null URI is sent as an empty label rather than null; no dimensions are attached.
        trackEvent("DeepLinkOpened", KGInternalCategory, uri!=null ? uri.toString() : "", null, null);
    }

    @Override
    public void trackDeveloperEvent(String eventDescription)
    {
        // Unlike most handlers, the base class is not called here.
        trackEvent("DeveloperEvent", KGInternalCategory, eventDescription, null, customDimensions());
    }

    @Override
    public void trackExternalLinkOpened(String URL)
    {
        super.trackExternalLinkOpened(URL);
        trackEvent("ExternalLinkOpened", URL);
    }

    @Override
    public void trackFullScreenImage(String filename)
    {
        super.trackFullScreenImage(filename);
        trackEvent("FullScreenImage", filename);
    }

    @Override
    public void trackLogin()
    {
        super.trackLogin();
        // Re-syncs after the base class has handled the login, so the login event carries
        // dimensions rebuilt from the context and user properties at that point.
        syncContext();
        trackEvent("Login");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error)
    {
        String description = null;
        
        // Only these five error codes get a name; any other code leaves description null, so the
        // event is sent with no label.
        if (error.code() == -7) description = "KGAuthErrorSignIn";
        else if (error.code() == -2) description = "KGAuthErrorNetworkFailure";
        else if (error.code() == -4) description = "KGAuthErrorSubscriptionExpired";
        else if (error.code() == -9) description = "KGAuthErrorNoInternetConnection";
        else if (error.code() == -1) description = "KGAuthErrorUnknown";
        
        super.trackLoginFailedWithError(error);
        trackEvent("LoginFailed", description);
    }

    @Override
    public void trackLogout()
    {
        super.trackLogout();
        trackEvent("Logout");
    }

    @Override
    public void trackNavigatorHidden(boolean hidden)
    {
        super.trackNavigatorHidden(hidden);
        // hidden true gives the action "NavigatorClosed", false gives "NavigatorOpened".
        trackEvent(String.format(Locale.US,"Navigator%s",hidden ? "Closed" : "Opened"));
    }

    @Override
    public void trackNavigatorItemClicked()
    {
        super.trackNavigatorItemClicked();
        trackEvent("NavigatorItemClicked");
    }

    @Override
    public void trackNightModeChanged(boolean nightMode)
    {
        super.trackNightModeChanged(nightMode);
        // The label is "ON" or "OFF".
        trackEvent("NightMode", nightMode ? "ON" : "OFF");
    }

    @Override
    public void trackPreviewAction(Document doc)
    {
        super.trackPreviewAction(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        // The document's uuid is the label, so doc must not be null; the other document events
        // below do the same.
        trackEvent("PreviewClicked", currentScreen(), doc.uuid(), null, dimensions);
    }

    @Override
    public void trackPreviewOpen(Document doc)
    {
        super.trackPreviewOpen(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("PreviewOpened",currentScreen(),doc.uuid(),null,dimensions);
    }

    @Override
    public void trackProductShared(String productID)
    {
        super.trackProductShared(productID);
        trackEvent("ProductShare", productID);
    }

    @Override
    public void trackProductShopped(String productID)
    {
        super.trackProductShopped(productID);
        trackEvent("ProductShop", productID);
    }

    @Override
    public void trackProductTapped(String productID)
    {
        super.trackProductTapped(productID);
        trackEvent("ProductTapped", productID);
    }

    @Override
    public void trackPromoClicked(String promoName)
    {
        super.trackPromoClicked(promoName);
        trackEvent("PromoClicked",promoName);
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook)
    {
        super.trackRemoveFromScrapbook(scrapbook);
        
        // Same label and dimensions as trackAddToScrapbook, under the RemoveFromScrapbook action.
        trackEvent("RemoveFromScrapbook", currentScreen(), (String)context().objectForKey("KGAnalyticsContextPageName"), null, customDimensionsForContext(contextForPage(null, null)));
    }

    @Override
    public void trackSearchOpened()
    {
        super.trackSearchOpened();
        trackEvent("SearchOpened");
    }

    @Override
    public void trackSearchPerformed(SearchControl control)
    {
        super.trackSearchPerformed(control);
        trackEvent("SearchPerformed",control.searchTerm());
    }

    @Override
    public void trackShare(PagedDocControl pageView, String social, boolean success)
    {
        // This method calls trackShare(PagedDocControl,String,String,boolean)
        super.trackShare(pageView, social, success);
        // A null social network sends nothing from here; otherwise the subject is always "Post".
        if (social!=null) trackShare(pageView,social,"Post",success);
    }

    /**
     * Sends a Share or ShareFailed event labelled "social:subject", for example "Twitter:Post",
     * with the page's external URL added as the URL dimension. The page view's data source must be
     * a DocumentExtendedDataSource, or the cast throws.
     */
    public void trackShare(PagedDocControl pageView, String social, String subject, boolean success)
    {
        DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageView.dataSource();
        String pageURL = ds.externalURLForPageNumber(pageView.pageNumber()).toExternalForm();
        String label = String.format(Locale.US,"%s:%s",social,subject);

        // Copied so the URL dimension goes only on this event and not into the shared map.
        HashMap<Integer,String>dimensions = new HashMap<Integer,String>(customDimensions());
        dimensions.put(KGGACustomDimensions.URL, pageURL);
        
        if (success)
        {
            trackEvent("Share",currentScreen(),label,null,dimensions);
        }
        else
        {
            trackEvent("ShareFailed",currentScreen(),label,null,dimensions);
        }
    }

    @Override
    public void trackShareOpened()
    {
        super.trackShareOpened();
        trackEvent("ShareOpened");
    }

    @Override
    public void trackSingleIssuePurchase(String productID, String currencyCode, double price, String transactionID, String storeProvider)
    {
        super.trackSingleIssuePurchase(productID, currencyCode, price, transactionID, storeProvider);
        // Syncs, sends the purchase event, then sends the transaction screen view, which syncs
        // again and leaves the tracker's screen name as "/Transaction".
        syncContext();
        trackEvent("SingleIssuePurchase", productID);
        // "Single Issue" becomes the product category on the purchase hit.
        trackPurchaseForTransaction(KGTransactionScreen, productID, currencyCode, price, transactionID, storeProvider, "Single Issue");
    }

    @Override
    public void trackSoundPlayerOpened()
    {
        super.trackSoundPlayerOpened();
        trackEvent("SoundPlayerOpened");
    }

    @Override
    public void trackSoundStarted(String soundName)
    {
        super.trackSoundStarted(soundName);
        trackEvent("SoundStarted",soundName);
    }

    @Override
    public void trackSoundStopped(String soundName)
    {
        super.trackSoundStopped(soundName);
        trackEvent("SoundStopped",soundName);
    }

    @Override
    public void trackSubscriptionAction()
    {
        super.trackSubscriptionAction();
        trackEvent("SubscriptionClicked");
    }

    @Override
    public void trackSubscriptionChosen(String subscriptionID)
    {
        super.trackSubscriptionChosen(subscriptionID);
        trackEvent("SubscriptionChosen",subscriptionID);
    }

    @Override
    public void trackSubscriptionPurchase(String productID, String currencyCode, double price, String transactionID, String storeProvider)
    {
        super.trackSubscriptionPurchase(productID, currencyCode, price, transactionID, storeProvider);
        syncContext();
        trackEvent("SubscriptionPurchase",productID);
        // Same sequence as a single issue purchase, with "Subscription" as the product category.
        trackPurchaseForTransaction(KGTransactionScreen, productID, currencyCode, price, transactionID, storeProvider, "Subscription");
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden)
    {
        super.trackTableOfContentsHidden(hidden);
        // hidden true gives "TableOfContentsClosed", false gives "TableOfContentsOpened".
        trackEvent(String.format(Locale.US,"TableOfContents%s",hidden ? "Closed" : "Opened"));
    }

    @Override
    public void trackTableOfContentsItemClicked()
    {
        super.trackTableOfContentsItemClicked();
        trackEvent("TableOfContentsItemClicked");
    }

    @Override
    public void trackTextResize(String newSize)
    {
        super.trackTextResize(newSize);
        trackEvent("TextResize",newSize);
    }

    @Override
    public void trackUserDataCapture()
    {
        super.trackUserDataCapture();
        trackEvent("UserDataCapture");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception exception)
    {
        super.trackUserDataCaptureFailedWithError(exception);
        trackEvent("UserDataCaptureFailed");
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
        super.trackUserDataCaptureSkipped();
        trackEvent("UserDataCaptureSkipped");
    }

    @Override
    public void trackWishlistAdd(String productID)
    {
        super.trackWishlistAdd(productID);
        trackEvent("WishlistAdd",productID);
    }

    @Override
    public void trackWishlistClear(String productID)
    {
        super.trackWishlistClear(productID);
        trackEvent("WishlistClear",productID);
    }

    @Override
    public void trackWishlistRemove(String productID)
    {
        super.trackWishlistRemove(productID);
        trackEvent("WishlistRemove",productID);
    }

    @Override
    public void trackWishlistShare(String productID)
    {
        super.trackWishlistShare(productID);
        trackEvent("WishlistShare",productID);
    }

    // settings
    // -----------------------------------------------------------------------
    
    public void trackAutoArchiveDurationChanged(int numberOfDays)
    {
        super.trackAutoArchiveDurationChanged(numberOfDays);
        
        // The day count is sent as the label text, for example 30 becomes "30".
        trackEvent("AutoArchiveDuration",Integer.toString(numberOfDays));
    }    
    
    public void trackMobileDownloadsChanged(boolean autoDownloadsAllowed)
    {
        super.trackMobileDownloadsChanged(autoDownloadsAllowed);
        
        // These settings events send "YES" or "NO" as the label.
        trackEvent("AutoMobileDownloadsAllowed",autoDownloadsAllowed ? "YES" : "NO");
    }    
    
    public void trackNotificationsChanged(boolean notificationsAllowed)
    {
        super.trackNotificationsChanged(notificationsAllowed);
        
        trackEvent("NotificationsAllowed",notificationsAllowed ? "YES" : "NO");
    }        
    
    public void trackWifiDownloadsChanged(boolean autoDownloadsAllowed)
    {
        super.trackWifiDownloadsChanged(autoDownloadsAllowed);
        
        trackEvent("AutoWifiDownloadsAllowed",autoDownloadsAllowed ? "YES" : "NO" );
    }

    // OPDS
    // -----------------------------------------------------------------------

    @Override
    public void trackOPDSFeedChecked(String feedURL)
    {
        super.trackOPDSFeedChecked(feedURL);
        
        // Feed checks and errors are internal events labelled with the feed URL and carry no
        // dimensions.
        trackEvent("OPDSFeedChecked", KGInternalCategory, feedURL, null, null);
    }

    @Override
    public void trackOPDSFeedError(String feedURL)
    {
        super.trackOPDSFeedError(feedURL);
        
        trackEvent("OPDSFeedError", KGInternalCategory, feedURL, null, null);
    }

    // filtering
    // -----------------------------------------------------------------------

    @Override
    public void trackFilterClicked(String filterName)
    {
        super.trackFilterClicked(filterName);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, null));
        
        // Filter events use the context for no page or document, like the scrapbook events, with
        // the filter name as label.
        trackEvent("Filter", currentScreen(), filterName, null, dimensions);
    }

    // refresh action
    // -----------------------------------------------------------------------

    @Override
    public void trackRefreshAction(Document doc)
    {
        super.trackRefreshAction(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("RefreshClicked", currentScreen(), doc.uuid(), null, dimensions);
    }

    // update action
    // -----------------------------------------------------------------------

    @Override
    public void trackUpdateAction(Document doc)
    {
        super.trackUpdateAction(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("UpdateClicked", currentScreen(), doc.uuid(), null, dimensions);
    }

    // document
    // -----------------------------------------------------------------------

    @Override
    public void trackDocumentOpen(Document doc)
    {
        super.trackDocumentOpen(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("EditionOpened", currentScreen(), doc.uuid(), null, dimensions);
    }

    // archive action
    // -----------------------------------------------------------------------

    @Override
    public void trackArchive(Document doc)
    {
        super.trackArchive(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("ArchiveClicked", currentScreen(), doc.uuid(), null, dimensions);
    }

    // edition buy action
    // -----------------------------------------------------------------------

    @Override
    public void trackBuyAction(Document doc)
    {
        super.trackBuyAction(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("SingleIssueClicked", currentScreen(), doc.uuid(), null, dimensions);
    }

    // launch events
    // -----------------------------------------------------------------------

    @Override
    public void trackFirstRun()
    {
        // No base class call; the event is internal and sends no dimensions.
        trackEvent("FirstRun", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackAutoDownloadStart(Document doc)
    {
        super.trackAutoDownloadStart(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        // Background download events use the internal category instead of the current screen but
        // still carry the document's dimensions.
        trackEvent("BackgroundDownloadStarted", KGInternalCategory, doc.uuid(), null, dimensions);
    }

    @Override
    public void trackAutoDownloadEnd(Document doc)
    {
        super.trackAutoDownloadEnd(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("BackgroundDownloadCompleted", KGInternalCategory, doc.uuid(), null, dimensions);
    }

    @Override
    public void trackAutoDownloadFailed(Document doc)
    {
        super.trackAutoDownloadFailed(doc);
        
        // Copied so the Error dimension is attached only to this event and not left in the shared
        // map.
        HashMap<Integer,String> dimensions = new HashMap<Integer,String>(customDimensionsForContext(contextForPage(null, doc)));
        dimensions.put(KGGACustomDimensions.Error,failureReasonForDocument(doc));
        
        trackEvent("BackgroundDownloadFailed", KGInternalCategory, doc.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadAction(Document doc)
    {
        super.trackDownloadAction(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("DownloadClicked", currentScreen(), doc.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadStart(Document doc)
    {
        super.trackDownloadStart(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("DownloadStarted", KGInternalCategory, doc.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadEnd(Document doc)
    {
        super.trackDownloadEnd(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("DownloadCompleted", KGInternalCategory, doc.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadError(Document doc, String error, URL url)
    {
        super.trackDownloadError(doc,error,url);
        
        // Without a document nothing is sent to Analytics, though the base class has already been
        // told of the error.
        if (doc!=null)
        {
            // Copied so the Error and URL dimensions stay on this one event.
            HashMap<Integer,String> dimensions = new HashMap<Integer,String>(customDimensionsForContext(contextForPage(null, doc)));
            dimensions.put(KGGACustomDimensions.Error,error);
            // The URL dimension is only added when a URL is given.
            if (url!=null) dimensions.put(KGGACustomDimensions.URL,url.toExternalForm());
            
            trackEvent("DownloadError", KGInternalCategory, doc.uuid(), null, dimensions);
        }
    }

    @Override
    public void trackDownloadFailed(Document doc)
    {
        super.trackDownloadFailed(doc);
        
        HashMap<Integer,String> dimensions = new HashMap<Integer,String>(customDimensionsForContext(contextForPage(null, doc)));
        // The failure reason comes from the base class for this document and goes in the Error
        // dimension.
        dimensions.put(KGGACustomDimensions.Error,failureReasonForDocument(doc));
        
        trackEvent("DownloadFailed", KGInternalCategory, doc.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadCancelled(Document doc)
    {
        super.trackDownloadCancelled(doc);
        
        HashMap<Integer,String> dimensions = customDimensionsForContext(contextForPage(null, doc));
        trackEvent("DownloadCancelled", currentScreen(), doc.uuid(), null, dimensions);
    }

    /**
     * Convenience form: current screen as category, no label or value, shared dimensions.
     */
    public void trackEvent(String event)
    {
        trackEvent(event, currentScreen(), null, null, customDimensions());
    }

    @Override
    public void trackBackgroundDownloadDeferred()
    {
        super.trackBackgroundDownloadDeferred();
        trackEvent("BackgroundDownloadDeferred", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackBackgroundPushFailed(String error)
    {
        super.trackBackgroundPushFailed(error);
        trackEvent("BackgroundPushFailed", KGInternalCategory, error, null, null);
    }

    @Override
    public void trackBackgroundPushReceived()
    {
        super.trackBackgroundPushReceived();
        trackEvent("BackgroundPushReceived", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackBackgroundEvent(String event, Document doc, ArrayList<String> parameters)
    {
        super.trackBackgroundEvent(event, doc, parameters);
        
        // Dimensions are only sent when there is a document; otherwise the event goes without
        // custom dimensions.
        HashMap<Integer,String> dimensions = doc!=null ? customDimensionsForContext(contextForPage(null, doc)) : null;
        trackEvent(event, KGInternalCategory, labelForParameters(parameters), null, dimensions);
    }

    /**
     * Takes only the first parameter, splits it on ':' and returns the last piece trimmed:
     * "source: push " gives "push". A null or empty list gives null, and a null split result gives
     * an empty label.
     */
    String labelForParameters(ArrayList<String> parameters)
    {
        String label = null;
        
        if (parameters!=null && parameters.size()>0)
        {
            ArrayList<String> kv = StringUtils.componentsSeparatedByString(parameters.get(0), ":");
            String v = kv!=null ? kv.get(kv.size()-1) : "";
            label = StringUtils.stringByTrimmingWhitespaceCharacters(v);
        }
        
        return label;
    }

    public void trackEvent(String event, String label)
    {
        // Same as the single-argument form but with a label.
        trackEvent(event, currentScreen(), label, null, customDimensions());
    }

    public void trackEvent(String event, String label, Number value)
    {
        // Passes the value through; category is the current screen and the shared dimensions are
        // sent.
        trackEvent(event, currentScreen(), label, value, customDimensions());
    }

    // Context overrides
    // -----------------------------------------------------------------------

    @Override
    public void updateConnectivity()
    {
        super.updateConnectivity();
        // Re-syncs so the new connectivity value from the context is in the map for the next hit.
        syncContext();
    }

    @Override
    public void trackCurrentScreenEvent(String event, String screenName, ArrayList<String> parameters)
    {
        super.trackCurrentScreenEvent(event, screenName, parameters);
        
        // The given screen name is used as category instead of the current screen.
        trackEvent(event, screenName, labelForParameters(parameters), null, customDimensions());
    }

    @Override
    public void trackCurrentScreenEvent(String event, ArrayList<String> parameters)
    {
        super.trackCurrentScreenEvent(event, parameters);
        
        // The category here is the current screen.
        trackEvent(event, labelForParameters(parameters));
    }

    @Override
    public void updateDeviceOrientation(Notification notification)
    {
        super.updateDeviceOrientation(notification);
        // Re-syncs so the new orientation from the context is in the map for the next hit.
        syncContext();
    }
}
