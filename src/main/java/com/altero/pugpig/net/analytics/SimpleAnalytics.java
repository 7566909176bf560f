/*
 * Abstract base that turns each analytics-context callback into a named screen or event with a
 * property map, which a subclass delivers through trackScreen or trackEvent. Each override calls
 * the matching super method first, then builds properties and makes one call to an abstract hook.
 * fullContext merges dictionaries in a fixed order: base context, page context, the optional
 * label, price and purchase keys, then custom user properties and custom screen properties. A
 * later layer overwrites an equal key from an earlier one. baseContext, docContext and
 * labelContext are shortcuts, and labelForParameters turns parameter lists into a label.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class SimpleAnalytics extends KGAnalyticsContext {

    /**
     * Keys under which fullContext stores its optional arguments. A custom user or screen property
     * with the same key would override them, because those merge later.
     */
    public final static String ContextLabel            = "KGAnalyticsContextLabel";
    public final static String ContextCurrency         = "KGAnalyticsContextCurrency";
    public final static String ContextPrice            = "KGAnalyticsContextPrice";
    public final static String ContextStoreProvider    = "KGAnalyticsContextStoreProvider";
    public final static String ContextTransactionId    = "KGAnalyticsContextTransactionId";

    // Abstract methods
    public abstract void trackScreen(String screenName, HashMap<String,Object> properties);
    public abstract void trackEvent(String eventName, HashMap<String,Object> properties);

    // -----------------------------------------------
    // Protected utility methods
    // -----------------------------------------------

    protected static void mergeDictionaries(Dictionary target, Dictionary other) {
        ArrayList<String> list = other.allKeys();
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String key = it.next();
            target.setObject(other.objectForKey(key), key);
        }
    }

    /**
     * Only the context() map: unlike fullContext, it carries no page context and no custom user or
     * screen properties.
     */
    protected HashMap<String,Object> baseContext() {
        return context().map();
    }

    /**
     * Same as fullContext with only the document given, so no label, price or purchase keys are
     * added.
     */
    protected HashMap<String,Object> docContext(Document doc) {
        return fullContext(null, null, doc, null, 0d, null, null);
    }

    protected HashMap<String,Object> fullContext(String label, PagedDocControl pagedDocControl, Document doc, String currency, double price, String transactionId, String storeProvider) {
        Dictionary props = new Dictionary();
        // Context
        mergeDictionaries(props, this.context());
        mergeDictionaries(props, this.contextForPage(pagedDocControl, doc));
        // Specific properties
        if (label != null) {
            props.setObject(label, ContextLabel);
        }
        if (currency != null) {
            props.setObject(currency, ContextCurrency);
        }
        // A price of zero or below is left out, so 0d from the shortcuts never adds a price key.
        if (price > 0) {
            props.setObject(price, ContextPrice);
        }
        if (transactionId != null) {
            props.setObject(transactionId, ContextTransactionId);
        }
        if (storeProvider != null) {
            props.setObject(storeProvider, ContextStoreProvider);
        }
        // User properties
        mergeDictionaries(props, this.customUserProperties());
        // Screen properties
        mergeDictionaries(props, this.customScreenProperties());
        // Done
        return props.map();
    }

    /**
     * A null label adds no label key, leaving just the merged context and user and screen
     * properties.
     */
    protected HashMap<String,Object> labelContext(String label) {
        return fullContext(label, null, null, null, 0d, null, null);
    }

    /**
     * Uses only the first parameter, takes its last ":"-separated part and trims it. Example:
     * "section: Sports" splits into "section" and " Sports", which gives "Sports", while text with
     * no colon is trimmed whole. A null or empty list returns null, so no label key is set.
     */
    protected String labelForParameters(ArrayList<String> parameters) {
        String label = null;
        if (parameters != null && parameters.size() > 0) {
            ArrayList<String> splitString = StringUtils.componentsSeparatedByString(parameters.get(0), ":");
            label = splitString != null ? splitString.get(splitString.size()-1) : "";
            label = StringUtils.stringByTrimmingWhitespaceCharacters((label));
        }
        return label;
    }

    // -----------------------------------------------
    // Track Page View
    // -----------------------------------------------

    public void setPageViewInPageControl(PagedDocControl pagedDocControl) {
        // The cast picks the two-argument overload rather than another overload taking a null.
        setPageViewInPageControl(pagedDocControl, (Document)null);
    }

    public void setPageViewInPageControl(PagedDocControl pagedDocControl, Document doc) {
        super.setPageViewInPageControl(pagedDocControl, doc);
        // The screen name comes from screenNameForPage, and the properties include the page
        // context for the same control and document.
        trackScreen(screenNameForPage(pagedDocControl, doc), fullContext(null, pagedDocControl, doc, null, 0d, null, null));
    }

    // -----------------------------------------------
    // Track Screens
    // -----------------------------------------------

    public void setScreen(String screenName) {
        super.setScreen(screenName);
        trackScreen(screenName, baseContext());
    }

    public void setScreen(String screenName, Document doc) {
        super.setScreen(screenName, doc);
        trackScreen(screenName, docContext(doc));
    }

    /**
     * The scrapbook is passed only to super and adds nothing to the properties.
     */
    public void setScreen(String screenName, Scrapbook scrapbook) {
        super.setScreen(screenName, scrapbook);
        trackScreen(screenName, baseContext());
    }

    // -----------------------------------------------
    // Track Events
    // -----------------------------------------------

    public void trackAddToScrapbook(Scrapbook scrapbook) {
        super.trackAddToScrapbook(scrapbook);
        // The document comes from the edition uuid stored in the current context under
        // "KGAnalyticsContextEditionUuid", not from the scrapbook.
        trackEvent("AddToScrapbook", fullContext(null, null, DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid")), null, 0d, null, null));
    }

    public void trackApplicationReset() {
        super.trackApplicationReset();
        trackEvent("ApplicationReset", baseContext());
    }

    public void trackArchive(Document doc) {
        super.trackArchive(doc);
        trackEvent("ArchiveClicked", docContext(doc));
    }

    public void trackAutoArchiveDurationChanged(int autoArchiveDuration) {
        super.trackAutoArchiveDurationChanged(autoArchiveDuration);
        // The duration is sent as a decimal string label, e.g. 30 becomes "30".
        trackEvent("AutoArchiveDuration", labelContext(Integer.toString(autoArchiveDuration)));
    }

    public void trackAutoDownloadEnd(Document doc) {
        super.trackAutoDownloadEnd(doc);
        trackEvent("BackgroundDownloadCompleted", docContext(doc));
    }

    public void trackAutoDownloadFailed(Document doc) {
        super.trackAutoDownloadFailed(doc);
        trackEvent("BackgroundDownloadFailed", docContext(doc));
    }

    public void trackAutoDownloadStart(Document doc) {
        super.trackAutoDownloadStart(doc);
        trackEvent("BackgroundDownloadStarted", docContext(doc));
    }

    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();
        trackEvent("BackgroundDownloadDeferred", baseContext());
    }

    public void trackBackgroundEvent(String type, Document doc, ArrayList<String> parameters) {
        super.trackBackgroundEvent(type, doc, parameters);
        // The caller's type is used as the event name, and the label comes from the first
        // parameter.
        trackEvent(type, fullContext(labelForParameters(parameters), null, doc, null, 0d, null, null));
    }

    public void trackBackgroundEvent(String type, ArrayList<String> parameters) {
        super.trackBackgroundEvent(type, parameters);
        trackEvent(type, labelContext(labelForParameters(parameters)));
    }

    public void trackBackgroundPushFailed(String error) {
        super.trackBackgroundPushFailed(error);
        trackEvent("BackgroundPushFailed", labelContext(error));
    }

    public void trackBackgroundPushReceived() {
        super.trackBackgroundPushReceived();
        trackEvent("BackgroundPushReceived", baseContext());
    }

    public void trackBuyAction(Document doc) {
        super.trackBuyAction(doc);
        trackEvent("SingleIssueClicked", docContext(doc));
    }

    public void trackCurrentScreenEvent(String extraScreenName, String type, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(extraScreenName, type, parameters);
        // extraScreenName becomes the event name, and type is passed only to super.
        trackEvent(extraScreenName, labelContext(labelForParameters(parameters)));
    }

    public void trackCurrentScreenEvent(String type, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(type, parameters);
        trackEvent(type, labelContext(labelForParameters(parameters)));
    }

    public void trackCustomHTMLInteraction(String identifier) {
        super.trackCustomHTMLInteraction(identifier);
        trackEvent("CustomHTMLInteraction", labelContext(identifier));
    }

    public void trackDeepLinkOpened(Uri url) {
        super.trackDeepLinkOpened(url);
        // A null uri gives a null label, so no label key is set.
        trackEvent("DeepLinkOpened", labelContext(url != null ? url.toString() : null));
    }

    public void trackDeveloperEvent(String message) {
        super.trackDeveloperEvent(message);
        trackEvent("DeveloperEvent", labelContext(message));
    }

    public void trackDocumentOpen(Document doc) {
        super.trackDocumentOpen(doc);
        trackEvent("EditionOpened", docContext(doc));
    }

    public void trackDownloadAction(Document doc) {
        super.trackDownloadAction(doc);
        trackEvent("DownloadClicked", docContext(doc));
    }

    public void trackDownloadCancelled(Document doc) {
        super.trackDownloadCancelled(doc);
        trackEvent("DownloadCancelled", docContext(doc));
    }

    public void trackDownloadEnd(Document doc) {
        super.trackDownloadEnd(doc);
        trackEvent("DownloadCompleted", docContext(doc));
    }

    public void trackDownloadError(Document doc, String errorMessage, URL resourceURL) {
        super.trackDownloadError(doc, errorMessage, resourceURL);
        // The label is "message: url", with "?" in place of a null part. Example: message
        // "timeout" with a null URL gives "timeout: ?".
        trackEvent("DownloadError", fullContext(PPStringUtils.machineFormat("%s: %s", errorMessage == null ? "?" : errorMessage, resourceURL == null ? "?" : resourceURL), null, doc, null, 0d, null, null));
    }

    public void trackDownloadFailed(Document doc) {
        super.trackDownloadFailed(doc);
        trackEvent("DownloadFailed", docContext(doc));
    }

    public void trackDownloadStart(Document doc) {
        super.trackDownloadStart(doc);
        trackEvent("DownloadStarted", docContext(doc));
    }

    public void trackExternalLinkOpened(String url) {
        super.trackExternalLinkOpened(url);
        trackEvent("ExternalLinkOpened", labelContext(url));
    }

    public void trackFilterClicked(String identifier) {
        super.trackFilterClicked(identifier);
        trackEvent("Filter", labelContext(identifier));
    }

    public void trackFirstRun() {
        super.trackFirstRun();
        trackEvent("FirstRun", baseContext());
    }

    public void trackFullScreenImage(String alignment) {
        super.trackFullScreenImage(alignment);
        trackEvent("FullScreenImage", labelContext(alignment));
    }

    public void trackLogin() {
        super.trackLogin();
        trackEvent("Login", baseContext());
    }

    public void trackLoginFailedWithError(AuthError error) {
        super.trackLoginFailedWithError(error);
        // Map the error code to its label; unknown codes get no label
        String label = null;
        // Maps the error code to a label: -7 sign-in, -4 subscription expired, -9 no internet
        // connection, -2 network failure, -1 unknown. Any other code leaves the label null, so the
        // event has no label key.
        switch (error.code()) {
            case -7:
                label = "KGAuthErrorSignIn";
                break;
            case -4:
                label = "KGAuthErrorSubscriptionExpired";
                break;
            case -9:
                label = "KGAuthErrorNoInternetConnection";
                break;
            case -2:
                label = "KGAuthErrorNetworkFailure";
                break;
            case -1:
                label = "KGAuthErrorUnknown";
                break;
            default:
                label = null;
                break;
        }
        trackEvent("LoginFailed", labelContext(label));
    }

    public void trackLogout() {
        super.trackLogout();
        trackEvent("Logout", baseContext());
    }

    public void trackMobileDownloadsChanged(boolean mobileDownloadsAllowed) {
        super.trackMobileDownloadsChanged(mobileDownloadsAllowed);
        // Boolean settings are sent as the labels "YES" or "NO" rather than as boolean values.
        trackEvent("AutoMobileDownloadsAllowed", labelContext(mobileDownloadsAllowed ? "YES" : "NO"));
    }

    public void trackNavigatorHidden(boolean isHidden) {
        super.trackNavigatorHidden(isHidden);
        // The hidden state picks one of two event names, and nothing else distinguishes them.
        trackEvent(isHidden ? "NavigatorClosed" : "NavigatorOpened", baseContext());
    }

    public void trackNavigatorItemClicked() {
        super.trackNavigatorItemClicked();
        trackEvent("NavigatorItemClicked", baseContext());
    }

    public void trackNightModeChanged(boolean isNightMode) {
        super.trackNightModeChanged(isNightMode);
        trackEvent("NightMode", labelContext(isNightMode ? "YES" : "NO"));
    }

    public void trackNotificationsChanged(boolean notificationsAllowed) {
        super.trackNotificationsChanged(notificationsAllowed);
        trackEvent("NotificationsAllowed", labelContext(notificationsAllowed ? "YES" : "NO"));
    }

    public void trackOPDSFeedChecked(String feedUrl) {
        super.trackOPDSFeedChecked(feedUrl);
        trackEvent("OPDSFeedChecked", labelContext(feedUrl));
    }

    public void trackOPDSFeedError(String error) {
        super.trackOPDSFeedError(error);
        trackEvent("OPDSFeedError", labelContext(error));
    }

    public void trackPreviewAction(Document doc) {
        super.trackPreviewAction(doc);
        trackEvent("PreviewClicked", docContext(doc));
    }

    public void trackPreviewOpen(Document doc) {
        super.trackPreviewAction(doc);
        trackEvent("PreviewOpened", docContext(doc));
    }

    public void trackProductShared(String identifier) {
        super.trackProductShared(identifier);
        trackEvent("ProductShare", labelContext(identifier));
    }

    public void trackProductShopped(String identifier) {
        super.trackProductShopped(identifier);
        trackEvent("ProductShop", labelContext(identifier));
    }

    public void trackProductTapped(String identifier) {
        super.trackProductTapped(identifier);
        trackEvent("ProductTapped", labelContext(identifier));
    }

    public void trackPromoClicked(String promoUrl) {
        super.trackPromoClicked(promoUrl);
        trackEvent("PromoClicked", labelContext(promoUrl));
    }

    public void trackRefreshAction(Document doc) {
        super.trackRefreshAction(doc);
        trackEvent("RefreshClicked", docContext(doc));
    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        super.trackRemoveFromScrapbook(scrapbook);
        trackEvent("RemoveFromScrapbook", fullContext(null, null, DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid")), null, 0d, null, null));
    }

    public void trackSearchOpened() {
        super.trackSearchOpened();
        trackEvent("SearchOpened", baseContext());
    }

    public void trackSearchPerformed(SearchControl searchControl) {
        super.trackSearchPerformed(searchControl);
        // The label is the current search term, or absent when no control is given.
        trackEvent("SearchPerformed", labelContext(searchControl != null ? searchControl.searchTerm() : null));
    }

    public void trackShare(PagedDocControl pagedDocControl, String type, boolean success) {
        super.trackShare(pagedDocControl, type, success);
        // A null type sends no event at all. success chooses between Share and ShareFailed, both
        // carrying the page context and the document found from the stored edition uuid.
        if (type != null) {
            Document doc = DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid"));
            if (success) {
                trackEvent("Share", fullContext(null, pagedDocControl, doc, null, 0d, null, null));
            } else {
                trackEvent("ShareFailed", fullContext(null, pagedDocControl, doc, null, 0d, null, null));
            }
        }
    }

    public void trackShareOpened() {
        super.trackShareOpened();
        trackEvent("ShareOpened", baseContext());
    }

    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionIdentifier, String storeProvider) {
        super.trackSingleIssuePurchase(productIdentifier, currencyCode, price, transactionIdentifier, storeProvider);
        // The product identifier becomes the label, and currency, price, transaction and store go
        // under their own keys. No document or page context is included.
        trackEvent("SingleIssuePurchase", fullContext(productIdentifier, null, null, currencyCode, price, transactionIdentifier, storeProvider));
    }

    public void trackSoundPlayerOpened() {
        super.trackSoundPlayerOpened();
        trackEvent("SoundPlayerOpened", baseContext());
    }

    public void trackSoundStarted(String identifier) {
        super.trackSoundStarted(identifier);
        trackEvent("SoundStarted", labelContext(identifier));
    }

    public void trackSoundStopped(String identifier) {
        super.trackSoundStopped(identifier);
        trackEvent("SoundStopped", labelContext(identifier));
    }

    public void trackSubscriptionAction() {
        super.trackSubscriptionAction();
        trackEvent("SubscriptionClicked", baseContext());
    }

    public void trackSubscriptionChosen(String identifier) {
        super.trackSubscriptionChosen(identifier);
        trackEvent("SubscriptionChosen", labelContext(identifier));
    }

    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String transactionIdentifier, String storeProvider) {
        super.trackSubscriptionPurchase(productIdentifier, currencyCode, price, transactionIdentifier, storeProvider);
        trackEvent("SubscriptionPurchase", fullContext(productIdentifier, null, null, currencyCode, price, transactionIdentifier, storeProvider));
    }

    public void trackTableOfContentsHidden(boolean isHidden) {
        super.trackTableOfContentsHidden(isHidden);
        // Same pattern as the navigator: the event name encodes the state, with only the base
        // context attached.
        trackEvent(isHidden ? "TableOfContentsClosed" : "TableOfContentsOpened", baseContext());
    }

    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();
        trackEvent("TableOfContentsItemClicked", baseContext());
    }

    public void trackTextResize(String identifier) {
        super.trackTextResize(identifier);
        trackEvent("TextResize", labelContext(identifier));
    }

    public void trackUpdateAction(Document doc) {
        super.trackUpdateAction(doc);
        trackEvent("UpdateClicked", docContext(doc));
    }

    public void trackUserDataCapture() {
        super.trackUserDataCapture();
        trackEvent("UserDataCapture", baseContext());
    }

    public void trackUserDataCaptureFailedWithError(Exception error) {
        super.trackUserDataCaptureFailedWithError(error);
        // The label is the exception's toString(), or "?" when no exception is given.
        trackEvent("UserDataCaptureFailed", labelContext(error != null ? error.toString() : "?"));
    }

    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        trackEvent("UserDataCaptureSkipped", baseContext());
    }

    public void trackWifiDownloadsChanged(boolean wifiDownloadsAllowed) {
        super.trackWifiDownloadsChanged(wifiDownloadsAllowed);
        // Matches trackMobileDownloadsChanged, but with its own event name for the wifi setting.
        trackEvent("AutoWifiDownloadsAllowed", labelContext(wifiDownloadsAllowed ? "YES" : "NO"));
    }

    public void trackWishlistAdd(String identifier) {
        super.trackWishlistAdd(identifier);
        // The wishlist events differ only by event name, each carrying the given identifier as its
        // label.
        trackEvent("WishlistAdd", labelContext(identifier));
    }

    public void trackWishlistClear(String identifier) {
        super.trackWishlistClear(identifier);
        trackEvent("WishlistClear", labelContext(identifier));
    }

    public void trackWishlistRemove(String identifier) {
        super.trackWishlistRemove(identifier);
        trackEvent("WishlistRemove", labelContext(identifier));
    }

    public void trackWishlistShare(String identifier) {
        super.trackWishlistShare(identifier);
        trackEvent("WishlistShare", labelContext(identifier));
    }
}
