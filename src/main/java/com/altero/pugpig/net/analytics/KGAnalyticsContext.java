/*
 * Keeps a shared analytics context dictionary describing the app, the reader's subscriber status,
 * connectivity, orientation, and the edition and page in view. It implements the KGAnalytics
 * tracking calls by refreshing that context rather than sending anything. init must run first: it
 * resets the context, seeds the subscriber status, registers for reachability changes, and records
 * connectivity and orientation. Page and document events go through updateContextForPage, which
 * merges a dictionary built by contextForPage and then strips any edition or page keys whose
 * source was null. Login, logout and purchase events recompute the subscriber type through
 * syncSubscriberState, which persists it in UserDefaults; syncContext is called after each change.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class KGAnalyticsContext implements KGAnalytics
{
    /**
     * Key names for the context dictionary, plus the custom-analytics schema prefixes.
     * contextForPage, updateContextForPage and the setters write the same keys as string literals,
     * so renaming a constant here does not change those writes.
     */
    public class KGAnalyticsStrings
    {
        final static String KGAnalyticsContextPageType = "KGAnalyticsContextPageType";
        final static String KGAnalyticsContextAppName = "KGAnalyticsContextAppName";
        final static String KGAnalyticsContextAppVersion = "KGAnalyticsContextAppVersion";
        final static String KGAnalyticsContextEditionName = "KGAnalyticsContextEditionName";
        final static String KGAnalyticsContextEditionCost = "KGAnalyticsContextEditionCost";
        final static String KGAnalyticsContextEditionUuid = "KGAnalyticsContextEditionUuid";
        final static String KGAnalyticsContextAuthor = "KGAnalyticsContextAuthor";
        final static String KGAnalyticsContextPageNumber = "KGAnalyticsContextPageNumber";
        final static String KGAnalyticsContextPageName = "KGAnalyticsContextPageName";
        final static String KGAnalyticsContextSection = "KGAnalyticsContextSection";
        final static String KGAnalyticsContextOrientation = "KGAnalyticsContextOrientation";
        final static String KGAnalyticsContextConnectivity = "KGAnalyticsContextConnectivity";
        final static String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";
        final static String KGAnalyticsContextFeed = "KGAnalyticsContextFeed";

        final static String KGAnalyticsCustomScheme = "http://schema.pugpig.com/custom_analytics/";
        final static String KGAnalyticsCustomTagScheme = "http://schema.pugpig.com/custom_tags/";
    }
    
    /**
     * UserDefaults key holding the product id of the last single-issue purchase; a non-empty value
     * makes syncSubscriberState report a single-purchase subscriber.
     */
    final static String PPLastPurchasedSingleProductID = "PPLastPurchasedSingleProductID";
    /**
     * The store and single values are suffixes appended to a store name from PPPurchasesManager;
     * the other three are used as whole values.
     */
    final static String KGSubscriberTypeStore = "Subscriber";
    final static String KGSubscriberTypeSingle = "SinglePurchase";
    final static String KGSubscriberTypeExisting = "ExistingSubscriber";
    final static String KGSubscriberTypeInactive = "InactiveSubscriber";
    final static String KGSubscriberTypeNone = "None";
    
    /**
     * An empty string means not yet loaded, which makes activeSubscriberType read the persisted
     * value.
     */
    private String _activeSubscriberType = "";
    private Dictionary _context = new Dictionary();
    private Dictionary _customUserProperties = new Dictionary();
    private Dictionary _customScreenProperties = new Dictionary();
    private String _currentScreen;
    /**
     * Guards addObservers so that reachability registration happens at most once per instance.
     */
    private boolean addedObservers = false;

    @NonNull
    private String activeSubscriberType() {
        String st = _activeSubscriberType;
        if (st == null || st.length() == 0) {
            UserDefaults ud = new UserDefaults();
            st = ud.stringForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            if (st == null || st.length() <= 0) {
                st = KGSubscriberTypeNone;
            }
            _activeSubscriberType = st;
        }
        return _activeSubscriberType;
    }

    private void addObservers() {
        // Registration waits until the application context is an Activity. Until then, the calls
        // from init, setCurrentScreen, foreground and view-appear events keep retrying it. The
        // string matches the updateConnectivity method below.
        if (addedObservers == false && Application.context() != null && Application.context() instanceof Activity) {
            NetworkReachability.addObserver(this, "updateConnectivity");
            addedObservers = true;
        }
    }

    /**
     * Replaces only null; an empty string is returned unchanged.
     */
    static String defaultedString(String str, String def) {
        String result = str;
        if (str == null) {
            result = def;
        }
        return result;
    }

    /**
     * A document counts as a sample when any of its link dictionaries carries the OPDS sample
     * acquisition rel; a document with no links is never a sample.
     */
    static boolean isSampleEdition(Document doc) {
        boolean sample = false;
        if (doc.links() != null) {
            Iterator it = doc.links().iterator();
            while (it.hasNext()) {
                Dictionary link = (Dictionary) it.next();
                String rel = (String) link.objectForKey("rel");
                if (rel != null && rel.equals("http://opds-spec.org/acquisition/sample")) {
                    sample = true;
                    break;
                }
            }
        }
        return sample;
    }

    /**
     * Returns the text from the last separator onward (char 47 is '/'), first stepping over one
     * trailing slash. Traced: "/b" gives "b" because a separator at index 0 is skipped, "/a/b"
     * gives "/b", and "/a/b/" gives "/b/". A path with no slash comes back whole.
     */
    private static String lastPathComponent(String origPath) {
        String path = origPath;
        if (path == null) {
            return (String)null;
        } else {
            int seppos = path.length() - 1;
            if (path.lastIndexOf(47, seppos) > 0 && path.endsWith("/")) {
                seppos = path.length() - 2;
            }

            seppos = path.lastIndexOf(47, seppos);
            if (seppos <= 0) {
                ++seppos;
            }

            path = path.substring(seppos);
            return path;
        }
    }

    /**
     * Writes every entry of sourceDict into targetDict in place, overwriting existing keys; the
     * returned dictionary is targetDict itself.
     */
    private static Dictionary mergeDictionaries(Dictionary targetDict, Dictionary sourceDict) {
        Dictionary dict = targetDict;
        Iterator it = sourceDict.allKeys().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            dict.setObject(sourceDict.objectForKey(key), key);
        }

        return dict;
    }

    /**
     * Acts only when the type changes or is null: it persists the type, mirrors it into the
     * context and syncs. Repeating the current value does nothing.
     */
    private void setActiveSubscriberType(String activeSubscriberType) {
        if (activeSubscriberType == null || activeSubscriberType.equals(_activeSubscriberType) == false) {
            _activeSubscriberType = activeSubscriberType;
            UserDefaults ud = new UserDefaults();
            ud.setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            ud.synchronize();
            context().setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            syncContext();
        }
    }

    public Dictionary context() {
        return _context;
    }

    /**
     * Builds a new dictionary of edition and page keys and leaves the shared context alone, except
     * for the page type, which is written straight into the context. Edition keys need doc; page
     * keys need a pdc with an extended data source and an in-range page number.
     */
    Dictionary contextForPage(PagedDocControl pdc, Document doc) {
        Dictionary dict = new Dictionary();
        if (doc != null) {
            dict.setObject(doc.name(), "KGAnalyticsContextEditionName");
            dict.setObject(isSampleEdition(doc) ? "Sample" : (doc.requiresAuthorisation() ? "Paid" : "Free"), "KGAnalyticsContextEditionCost");
            dict.setObject(doc.uuid(), "KGAnalyticsContextEditionUuid");
            dict.setObject(doc.author(), "KGAnalyticsContextAuthor");
        }

        if (pdc != null) {
            DocumentExtendedDataSource ds = pdc.dataSource() instanceof DocumentExtendedDataSource ? (DocumentExtendedDataSource)pdc.dataSource() : null;
            int pageno = pdc.pageNumber();
            if (pageno > -1 && ds != null && pageno < ds.numberOfPages()) {
                String pageType = defaultedString(ds.pageTypeForPageNumber(pageno), "None");
                context().setObject(pageType, "KGAnalyticsContextPageType");
                // Page numbers are one-based and zero-padded to four digits, so page index 6
                // becomes "0007".
                dict.setObject(String.format(Locale.US, "%04d", new Object[]{Integer.valueOf(pageno + 1)}), "KGAnalyticsContextPageNumber");
                // The edition name comes from the shared context as it stood before this call,
                // because updateContextForPage merges this dictionary only after it is built. With
                // edition "Spring" and a null page title, the page name is "Spring: None".
                String editionName = defaultedString((String)context().objectForKey("KGAnalyticsContextEditionName"), "None");
                String pageName = String.format(Locale.US, "%s: %s", new Object[]{editionName, defaultedString(ds.titleForPageNumber(pageno), "None")});
                dict.setObject(pageName, "KGAnalyticsContextPageName");
                dict.setObject(defaultedString(ds.sectionForPageNumber(pdc.pageNumber()), "None"), "KGAnalyticsContextSection");
                // Whenever a page is in range, this author value replaces the document author set
                // above.
                dict.setObject(defaultedString(ds.authorForPageNumber(pageno), "None"), "KGAnalyticsContextAuthor");
            }
        }
        return dict;
    }

    public String currentScreen() {
        return _currentScreen;
    }

    public Dictionary customScreenProperties() {
        return _customScreenProperties;
    }

    public Dictionary customUserProperties() {
        return _customUserProperties;
    }

    /**
     * Maps the document's download failure code to the short texts in the switch, and any code not
     * listed gives "unknown". In the download case, the pending error's message is embedded, or
     * "???" when there is none.
     */
    protected String failureReasonForDocument(Document doc) {
        int failureCode = doc.downloadFailureCause();
        String failureReason = "unknown";
        switch(failureCode) {
            case -9:
                failureReason = "no internet connection";
                break;
            case -5:
                failureReason = "cancelled";
                break;
            case -4:
                failureReason = "malformed";
                break;
            case -3:
                failureReason = "unpacking failed";
                break;
            case -2:
                String errorString = null;
                if (doc.pendingDownloadError != null) {
                    errorString = doc.pendingDownloadError.getMessage();
                }

                if (errorString == null) {
                    errorString = "???";
                }

                failureReason = PPStringUtils.machineFormat("download (%s)", errorString);
        }

        return failureReason;
    }

    /**
     * The order matters: the fresh context must exist before subscriber status, connectivity and
     * orientation are written into it, and syncContext runs once after all three are set.
     */
    public Object init() {
        setContext(new Dictionary());
        context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        addObservers();
        updateConnectivity();
        updateDeviceOrientation(null);
        syncContext();
        return this;
    }

    public Object init(Dictionary config) {
        return this.init();
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Starts from "/Edition/PageView", adds "/" and the page's uuid when page is given, then adds
     * "/" and uniqueNameForPage. With uuid "u1" and page name "p3", that gives
     * "/Edition/PageView/u1/p3". pdc must be non-null.
     */
    public String screenNameForPage(PagedDocControl pdc, Document page) {
        StringBuilder screenName = new StringBuilder("/Edition/PageView");
        if (page != null) {
            screenName.append(String.format(Locale.US, "/%s", page.uuid()));
        }

        String pageName = uniqueNameForPage(pdc);
        screenName.append(String.format(Locale.US, "/%s", pageName));
        return screenName.toString();
    }

    public void setAppName(String name) {
        context().setObject(name, "KGAnalyticsContextAppName");
    }

    /**
     * Null is replaced by an empty dictionary so that context() never returns null; the two
     * property setters below follow the same rule.
     */
    void setContext(Dictionary context) {
        _context = context == null ? new Dictionary() : context;
    }

    public void setCurrentScreen(String name) {
        _currentScreen = name;
        addObservers();
    }

    void setCustomScreenProperties(Dictionary customScreenProperties) {
        _customScreenProperties = customScreenProperties == null ? new Dictionary() : customScreenProperties;
    }

    public void setCustomUserProperties(Dictionary customUserProperties) {
        _customUserProperties = customUserProperties == null ? new Dictionary() : customUserProperties;
    }

    public void setEnabled(boolean enabled) {
    }

    public void setFeedName(String feedName) {
        context().setObject(feedName, "KGAnalyticsContextFeed");
    }

    public void setPageViewInPageControl(PagedDocControl pdc) {
        updateContextForPage(pdc, (Document) null);
    }

    /**
     * Marks the current screen as a page view after the page and document keys have been merged.
     */
    public void setPageViewInPageControl(PagedDocControl pdc, Document doc) {
        updateContextForPage(pdc, doc);
        setCurrentScreen("/Edition/PageView");
    }

    /**
     * Maps the page shown in pdc to the scrapbook's own page numbering through the page URL. It
     * returns silently when that index is negative or beyond pdc's page count. scrapbook must be
     * non-null whenever pdc has a data source.
     */
    public void setPageViewInPageControl(PagedDocControl pdc, Scrapbook scrapbook) {
        if (pdc != null && pdc.dataSource() != null) {
            URL origPageURL = pdc.dataSource().urlForPageNumber(pdc.pageNumber());
            DocumentExtendedDataSource scrapbookDataSource = scrapbook.dataSource();
            int newPageNumber = scrapbookDataSource.pageNumberForURL(origPageURL);
            if (newPageNumber < 0 || newPageNumber >= pdc.numberOfPages()) {
                return;
            }
            Document pageDocument = scrapbook.documentForIndex(newPageNumber);
            this.setPageViewInPageControl(pdc, pageDocument);
        }
    }

    /**
     * Passing null for both clears every edition and page key before the screen name is recorded.
     */
    public void setScreen(String name) {
        this.updateContextForPage((PagedDocControl)null, (Document)null);
        this.setCurrentScreen(name);
    }

    public void setScreen(String name, Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
        this.setCurrentScreen(name);
    }

    public void setScreen(String name, Scrapbook scrapbook) {
        this.updateContextForPage((PagedDocControl)null, (Document)null);
        this.setCurrentScreen(name);
    }

    public void setVersion(String version) {
        context().setObject(version, "KGAnalyticsContextAppVersion");
    }

    void syncContext() {
    }

    /**
     * Checks run in priority order, and a user matching several gets the first: existing
     * subscriber, then app-store subscriber (store name plus "Subscriber"), then a stored
     * single-issue product (store name plus "SinglePurchase"), then a logged-in user as inactive,
     * and otherwise "None".
     */
    public void syncSubscriberState() {
        String subscriberType;
        if (PPPurchasesManager.sharedManager().isPugpigSubscriber()) {
            subscriberType = KGSubscriberTypeExisting;
        } else if (PPPurchasesManager.sharedManager().isAppStoreSubscriber()) {
            subscriberType = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore() + KGSubscriberTypeStore;
        } else if ((new UserDefaults()).stringForKey(PPLastPurchasedSingleProductID) != null && !(new UserDefaults()).stringForKey(PPLastPurchasedSingleProductID).isEmpty()) {
            subscriberType = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore() + KGSubscriberTypeSingle;
        } else if (PPPurchasesManager.sharedManager().isLoggedIn()) {
            subscriberType = KGSubscriberTypeInactive;
        } else {
            subscriberType = KGSubscriberTypeNone;
        }

        this.setActiveSubscriberType(subscriberType);
    }

    public void trackAddToScrapbook(Scrapbook scrapbook) {
    }

    public void trackApplicationDidEnterBackground() {
    }

    public void trackApplicationReset() {
    }

    public void trackApplicationWillEnterForeground() {
        this.addObservers();
    }

    public void trackArchive(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackAutoArchiveDurationChanged(int days) {
    }

    public void trackAutoDownloadEnd(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackAutoDownloadFailed(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackAutoDownloadStart(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackBackgroundDownloadDeferred() {
    }

    public void trackBackgroundEvent(String event, Document doc, ArrayList<String> args) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackBackgroundEvent(String event, ArrayList<String> args) {
        this.trackBackgroundEvent(event, (Document)null, args);
    }

    public void trackBackgroundPushFailed(String failureReason) {
    }

    public void trackBackgroundPushReceived() {
    }

    public void trackBuyAction(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackCurrentScreenEvent(String event, String label, ArrayList<String> args) {
    }

    public void trackCurrentScreenEvent(String event, ArrayList<String> args) {
    }

    public void trackCustomHTMLInteraction(String label) {
    }

    public void trackDeepLinkOpened(Uri link) {
    }

    public void trackDeveloperEvent(String event) {
    }

    public void trackDocumentOpen(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackDownloadAction(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackDownloadCancelled(Document doc) {
    }

    public void trackDownloadEnd(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackDownloadError(Document doc, String error, URL failingUrl) {
    }

    public void trackDownloadFailed(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackDownloadStart(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackExternalLinkOpened(String link) {
    }

    public void trackFilterClicked(String label) {
    }

    public void trackFirstRun() {
    }

    public void trackFullScreenImage(String imageID) {
    }

    /**
     * Login, logout and both purchase calls recompute the subscriber type, because each can change
     * it.
     */
    public void trackLogin() {
        this.syncSubscriberState();
    }

    public void trackLoginFailedWithError(AuthError authError) {
    }

    public void trackLogout() {
        this.syncSubscriberState();
    }

    public void trackMobileDownloadsChanged(boolean enabled) {
    }

    public void trackNavigatorHidden(boolean hidden) {
    }

    public void trackNavigatorItemClicked() {
    }

    public void trackNightModeChanged(boolean enabled) {
    }

    public void trackNotificationsChanged(boolean enabled) {
    }

    public void trackOPDSFeedChecked(String feedName) {
    }

    public void trackOPDSFeedError(String feedName) {
    }

    public void trackPreviewAction(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackPreviewOpen(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackProductShared(String productID) {
    }

    public void trackProductShopped(String code) {
    }

    public void trackProductTapped(String productID) {
    }

    public void trackPromoClicked(String promoLabel) {
    }

    public void trackRefreshAction(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
    }

    public void trackSearchOpened() {
    }

    public void trackSearchPerformed(SearchControl searchControl) {
    }

    public void trackShare(PagedDocControl pdc, String tag, boolean completed) {
    }

    public void trackShareOpened() {
    }

    /**
     * The product id must be stored before syncSubscriberState runs, since that method reads it
     * back to detect a single-issue purchaser.
     */
    public void trackSingleIssuePurchase(String productIdent, String itemName, double price, String priceLocale, String purchaseID) {
        UserDefaults ud = new UserDefaults();
        ud.setObject(productIdent, PPLastPurchasedSingleProductID);
        ud.synchronize();
        this.syncSubscriberState();
    }

    public void trackSoundPlayerOpened() {
    }

    public void trackSoundStarted(String label) {
    }

    public void trackSoundStopped(String label) {
    }

    public void trackSubscriptionAction() {
    }

    public void trackSubscriptionChosen(String label) {
    }

    public void trackSubscriptionPurchase(String productIdent, String itemName, double price, String priceLocale, String purchaseID) {
        this.syncSubscriberState();
    }

    public void trackTableOfContentsHidden(boolean hidden) {
    }

    public void trackTableOfContentsItemClicked() {
    }

    public void trackTextResize(String newSize) {
    }

    public void trackUpdateAction(Document doc) {
        this.updateContextForPage((PagedDocControl)null, doc);
    }

    public void trackUserDataCapture() {
    }

    public void trackUserDataCaptureFailedWithError(Exception error) {
    }

    public void trackUserDataCaptureSkipped() {
    }

    public void trackViewWillAppear(ViewController controller) {
        this.addObservers();
    }

    public void trackViewWillDisappear(ViewController controller) {
    }

    public void trackWifiDownloadsChanged(boolean enabled) {
    }

    public void trackWishlistAdd(String productID) {
    }

    public void trackWishlistClear(String productID) {
    }

    public void trackWishlistRemove(String productID) {
    }

    public void trackWishlistShare(String productID) {
    }

    /**
     * Only an extended data source can supply a unique id. If it returns null, the last path
     * component of the page URL is used, or "" when that URL is null. A plain data source leaves
     * the name "" without trying the URL, and an out-of-range page also yields "". pdc must be
     * non-null.
     */
    public String uniqueNameForPage(PagedDocControl pdc) {
        DocumentDataSource ds = pdc.dataSource();
        int pageno = pdc.pageNumber();
        String pageName = "";
        if (pageno > -1 && pageno < ds.numberOfPages()) {
            String uniqueId = "";
            if (ds instanceof DocumentExtendedDataSource) {
                pageName = ((DocumentExtendedDataSource)ds).uniqueIdForPageNumber(pageno);
            }

            // Without a unique id, fall back to the last path component of the page URL
            if (pageName == null) {
                URL pageURL = ds.urlForPageNumber(pageno);
                if (pageURL != null) {
                    uniqueId = lastPathComponent(pageURL.getPath());
                }

                pageName = uniqueId;
            }
        }

        return pageName;
    }

    /**
     * Its name is the string passed to NetworkReachability.addObserver in addObservers.
     */
    void updateConnectivity() {
        context().setObject(KGAnalyticsUtils.nameForConnection(), "KGAnalyticsContextConnectivity");
        syncContext();
    }

    /**
     * Merging overwrites matching keys in the shared context. Keys whose source was null are then
     * removed, so edition or page details from an earlier call do not linger. Because the author
     * key is also removed when pdc is null, a document-only call leaves no author in the context.
     */
    void updateContextForPage(PagedDocControl pdc, Document doc) {
        mergeDictionaries(context(), contextForPage(pdc, doc));
        if (doc == null) {
            context().removeObjectForKey("KGAnalyticsContextEditionUuid");
            context().removeObjectForKey("KGAnalyticsContextEditionName");
            context().removeObjectForKey("KGAnalyticsContextEditionCost");
        }

        if (pdc == null) {
            context().removeObjectForKey("KGAnalyticsContextPageType");
            context().removeObjectForKey("KGAnalyticsContextPageNumber");
            context().removeObjectForKey("KGAnalyticsContextPageName");
            context().removeObjectForKey("KGAnalyticsContextSection");
            context().removeObjectForKey("KGAnalyticsContextAuthor");
        }
    }

    /**
     * An orientation value of 1 records "Portrait"; every other value records "Landscape".
     */
    void updateDeviceOrientation(Notification n) {
        int orientation = Application.orientation();
        context().setObject(orientation == 1 ? "Portrait" : "Landscape", "KGAnalyticsContextOrientation");
        syncContext();
    }
}
