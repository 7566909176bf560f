/*
 * Writes analytics callbacks to the app log through PPLog, as a logging implementation of
 * KGAnalytics built on KGAnalyticsContext. Most overrides first check isEnabled, which here
 * returns true unconditionally. They then forward to the superclass so its shared context state is
 * updated, and then log a line built from their arguments. Screen events read the inherited
 * context() dictionary after the super call and flatten it with stringFromDictionary. Developer
 * events only log until init has detected a debuggable build; after that they also raise a Toast
 * and a notification on the main thread.
 */
package com.altero.pugpig.net.analytics;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.util.ArrayList;

/**
 * Holds only two pieces of state of its own, the debug-build flag and the notification id counter;
 * all other tracked state lives in KGAnalyticsContext and is reached through super calls and
 * accessors such as context(), customUserProperties() and customScreenProperties().
 */
public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics{

    // build type
    private boolean isAppDebugBuild = false;

    // incremented so each warning gets its own notification id
    private int warningIndex = 13000;

    /*!
     *  Utility method used to get string from array
    */
    private String parameterString(ArrayList<String> parameters) {
        // A null or empty list returns null rather than an empty string, so callers get null when
        // there is nothing to join.
        String retStr = null;

        if ((parameters != null) && (parameters.size() > 0)) {
            retStr = "";
            for (String param : parameters) {
                // The separator is added only once retStr holds text, so ["a","b","c"] becomes "a,
                // b, c"; an empty first element adds no text, so ["", "b"] yields "b" with no
                // leading comma.
                if (!retStr.equals("")) {
                    retStr += ", ";
                }
                // String concatenation turns a null element into the text null.
                retStr += param;
            }
        }

        return retStr;
    }

    /*!
     *  Utility method used to show event messages only on development
     *  debug builds
    */
    private void showDevelopmentOnlyWarning(final String error) {

        // The message is logged on every build; only the visible warning below depends on the
        // debug flag, which stays false until init has run.
        PPLog.Log(error);

        if (isAppDebugBuild) {

            // Toast and notification are posted to a handler on the main looper so they run on the
            // UI thread whatever thread reported the event; Toast.makeText needs a thread with a
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Application.context(), error, Toast.LENGTH_LONG).show();
                    // The notification title is cut to 50 characters plus an ellipsis, so an
                    // 80-character error becomes its first 50 characters and "...", 53 in all,
                    // while the body keeps the full text; error must be non-null because length()
                    // is called on it.
                    PPAppUtils.showNotification(warningIndex, "Warning!", (error.length() > 50) ? error.substring(0, 50)+"..." : error, error, null);
                    // The counter is touched only inside these runnables, which all run on the
                    // main thread, so successive warnings get ids 13000, 13001 and so on without
                    // racing.
                    warningIndex++;
                }
            });
        }
    }

    /**
     * Builds "key:value" pairs joined by " | " in the order allKeys returns them, so a dictionary
     * with a=1 and b=2 gives "a:1 | b:2" and an empty one gives an empty string; each value is
     * looked up again by the key's toString form.
     */
    protected static String stringFromDictionary(Dictionary dictionary) {
        StringBuilder stringBuilder = new StringBuilder();

        for (Object key : dictionary.allKeys()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" | ");
            }
            stringBuilder.append(key);
            stringBuilder.append(":");
            stringBuilder.append(dictionary.objectForKey(key.toString()));
        }

        return stringBuilder.toString();
    }

    // region Init
    @Override
    public Object init() {
        PPLog.Log("KGLogAnalytics: Log analytics running");

        // Base context setup runs before debug detection; init returns this, so callers can assign
        // or chain its result.
        super.init();

        try {
            PackageInfo pinfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
            // FLAG_DEBUGGABLE is set only for debuggable builds, so release builds leave the flag
            // false and developer warnings stay log-only.
            isAppDebugBuild = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (isAppDebugBuild) {
                PPLog.Log("KGLogAnalytics: debug build detected");
            }
        } catch (Exception e) {
            // Any failure here leaves isAppDebugBuild false, so the logger keeps working and
            // simply shows no warnings.
            PPLog.Log("KGLogAnalytics: Could not determine if build is debug: %s", e.getLocalizedMessage());
        }

        return this;
    }
    // endregion

    @Override
    public void setEnabled(boolean enabled)
    {
        // intentionally does nothing; this logger is always enabled
    }

    /**
     * Returning true makes each if (!isEnabled()) return; guard in this class pass, so those
     * guards only take effect if a subclass overrides this method.
     */
    @Override
    public boolean isEnabled()
    {
        // always enabled
        return true;
    }

    // Generic
    @Override
    public void trackApplicationDidEnterBackground() {
        // The guard runs before the super call so that, when disabled, neither the base context
        // nor the log sees the event; most overrides below follow this same order.
        if (!isEnabled()) return;

        super.trackApplicationDidEnterBackground();
        PPLog.Log("KGLogAnalytics: EVENT: trackApplicationDidEnterBackground");
    }

    @Override
    public void trackApplicationWillEnterForeground() {
        if (!isEnabled()) return;

        super.trackApplicationWillEnterForeground();
        PPLog.Log("KGLogAnalytics: EVENT: trackApplicationWillEnterForeground");
    }

    @Override
    public void trackApplicationReset() {
        if (!isEnabled()) return;

        super.trackApplicationReset();
        PPLog.Log("KGLogAnalytics: EVENT: ApplicationReset");
    }

    @Override
    public void trackViewWillAppear(ViewController viewController) {
        if (!isEnabled()) return;

        super.trackViewWillAppear(viewController);
        // A null controller is printed as "(null)" rather than passed to the formatter.
        PPLog.Log("KGLogAnalytics: VIEW: Will appear %s", (viewController == null) ? "(null)" : viewController);
    }

    @Override
    public void trackViewWillDisappear(ViewController viewController) {
        if (!isEnabled()) return;

        super.trackViewWillDisappear(viewController);
        PPLog.Log("KGLogAnalytics: VIEW: Will disappear %s", (viewController == null) ? "(null)" : viewController);
    }

    // region Developer Events

    @Override
    public void trackDeveloperEvent(String eventDescription) {
        if (!isEnabled()) return;

        super.trackDeveloperEvent(eventDescription);
        // Wrapping the description in a new Throwable puts the call stack of whoever reported the
        // event into the log, with the description as its message.
        PPLog.Log("KGLogAnalytics: DEVELOPER EVENT: %s", Log.getStackTraceString(new Throwable(eventDescription)));
        // On debug builds eventDescription must be non-null, because the warning calls length() on
        // it.
        showDevelopmentOnlyWarning(eventDescription);
    }

    @Override
    public void trackExternalLinkOpened(String link) {
        if (!isEnabled()) return;

        super.trackExternalLinkOpened(link);
        PPLog.Log("KGLogAnalytics: EVENT: External Link Opened: %s", link);
    }

    @Override
    public void trackBackgroundPushFailed(String errorMessage) {
        if (!isEnabled()) return;

        super.trackBackgroundPushFailed(errorMessage);
        PPLog.Log("KGLogAnalytics: EVENT: Background Push Failed: %s", errorMessage);
    }

    @Override
    public void trackBackgroundPushReceived() {
        if (!isEnabled()) return;

        super.trackBackgroundPushReceived();
        PPLog.Log("KGLogAnalytics: EVENT: Background Push Received");
    }

    @Override
    public void trackAutoArchiveDurationChanged(int newDuration) {
        if (!isEnabled()) return;

        super.trackAutoArchiveDurationChanged(newDuration);
        PPLog.Log("KGLogAnalytics: EVENT: AutoArchiveDurationChanged: Duration: %s",newDuration);
    }

    @Override
    public void trackWifiDownloadsChanged(boolean enabled) {
        if (!isEnabled()) return;

        super.trackWifiDownloadsChanged(enabled);
        // Booleans are logged as YES or NO, as in the other toggle events below.
        PPLog.Log("KGLogAnalytics: EVENT: WifiDownloadsChanged: Enabled? %s", (enabled) ? "YES" : "NO");
    }

    @Override
    public void trackMobileDownloadsChanged(boolean enabled) {
        if (!isEnabled()) return;

        super.trackMobileDownloadsChanged(enabled);
        PPLog.Log("KGLogAnalytics: EVENT: MobileDownloadsChanged: Enabled? %s", (enabled) ? "YES" : "NO");
    }

    @Override
    public void trackNotificationsChanged(boolean enabled) {
        if (!isEnabled()) return;

        super.trackNotificationsChanged(enabled);
        PPLog.Log("KGLogAnalytics: EVENT: NotificationsChanged: Enabled? %s", (enabled) ? "YES" : "NO");
    }

    @Override
    public void trackNightModeChanged(boolean enabled) {
        if (!isEnabled()) return;

        super.trackNightModeChanged(enabled);
        PPLog.Log("KGLogAnalytics: EVENT: NightModeChanged: Enabled? %s", (enabled) ? "YES" : "NO");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        if (!isEnabled()) return;

        super.trackLoginFailedWithError(error);
        // Only the fact of failure is logged; the AuthError goes to super but is not printed.
        PPLog.Log("KGLogAnalytics: EVENT: Login Failed");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {
        // These three user-data-capture handlers skip the isEnabled guard, and error must be
        // non-null here because toString() is called on it.
        super.trackUserDataCaptureFailedWithError(error);
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureFailed - %s", error.toString());
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureSkipped");
    }

    @Override
    public void trackUserDataCapture() {
        super.trackUserDataCapture();
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCapture");
    }

    @Override
    public void trackSingleIssuePurchase(String productId, String currency, double price, String transactionId, String purchasedOn) {
        if (!isEnabled()) return;

        super.trackSingleIssuePurchase(productId, currency, price, transactionId, purchasedOn);
        // The log lists product, price, currency, transaction id and store, so currency and price
        // appear in the opposite order to the parameters to match the labels.
        PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s", productId, price, currency, transactionId, purchasedOn);
    }

    @Override
    public void trackSubscriptionPurchase(String productId, String currency, double price, String transactionId, String purchasedOn)
    {
        if (!isEnabled()) return;

        super.trackSubscriptionPurchase(productId, currency, price, transactionId, purchasedOn);
        // Uses the same format as single-issue purchases, so the two log lines are told apart only
        // by which method was called.
        PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s", productId, price, currency, transactionId, purchasedOn);
    }

    @Override
    public void trackAutoDownloadEnd(Document doc) {
        if (!isEnabled()) return;

        super.trackAutoDownloadEnd(doc);
        // doc must be non-null here and in the other document events that call doc.name()
        // directly; trackDownloadError is the one that checks for null.
        PPLog.Log("KGLogAnalytics: EVENT: Background Download End: %s", doc.name());
    }

    @Override
    public void trackAutoDownloadStart(Document doc) {
        if (!isEnabled()) return;

        super.trackAutoDownloadStart(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Background Download Start: %s", doc.name());
    }

    @Override
    public void trackAutoDownloadFailed(Document doc) {
        if (!isEnabled()) return;

        super.trackAutoDownloadFailed(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Background Download Failed: %s", doc.name());
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        if (!isEnabled()) return;

        super.trackBackgroundDownloadDeferred();
        PPLog.Log("KGLogAnalytics: EVENT: Background Download Deferred");
    }
    //endregion

    // region Purchase Events

    @Override
    public void trackBuyAction(Document doc) {
        if (!isEnabled()) return;

        super.trackBuyAction(doc);
        // The buy action is logged under the label SingleIssueClicked.
        PPLog.Log("KGLogAnalytics: EVENT: SingleIssueClicked: %s", doc.name());
    }

    @Override
    public void trackSubscriptionAction() {
        if (!isEnabled()) return;

        super.trackSubscriptionAction();
        PPLog.Log("KGLogAnalytics: EVENT: Subscription Clicked");
    }

    @Override
    public void trackSubscriptionChosen(String subscriptionName) {
        if (!isEnabled()) return;

        super.trackSubscriptionChosen(subscriptionName);
        PPLog.Log("KGLogAnalytics: EVENT: Subscription Chosen: %s", subscriptionName);
    }

    @Override
    public void trackDownloadCancelled(Document doc) {
        if (!isEnabled()) return;

        super.trackDownloadCancelled(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Download Cancelled: %s", doc.name());
    }

    @Override
    public void trackDownloadAction(Document doc) {
        if (!isEnabled()) return;

        super.trackDownloadAction(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Download Clicked: %s", doc.name());
    }

    @Override
    public void trackUpdateAction(Document doc) {
        // Here super runs before the guard, so the base context records the update even if a
        // subclass disables this logger; only the log line is skipped.
        super.trackUpdateAction(doc);

        if (!isEnabled()) return;

        PPLog.Log("KGLogAnalytics: EVENT: Update Clicked: %s", doc.name());
    }

    @Override
    public void trackPreviewAction(Document doc) {
        if (!isEnabled()) return;

        super.trackPreviewAction(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Preview Clicked: %s", doc.name());
    }

    @Override
    public void trackPreviewOpen(Document doc) {
        if (!isEnabled()) return;

        super.trackPreviewOpen(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Preview Opened: %s", doc.name());
    }

    @Override
    public void trackRefreshAction(Document doc) {
        if (!isEnabled()) return;

        super.trackRefreshAction(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Refresh Clicked: %s", doc.name());
    }

    //endregion

    // region Screen Events

    @Override
    public void setCustomUserProperties(Dictionary customProperties) {
        if (!isEnabled()) return;

        // catch nulls and convert them to empty dictionaries so logs will work correctly
        if (customProperties == null) {
            // Replacing null with an empty Dictionary lets the map comparison and the log line
            // below work without null checks, so a null argument is handled as an empty set of
            // properties.
            customProperties = new Dictionary();
        }

        // If the new properties equal the current ones by map equality, the method returns without
        // calling super or logging, so repeated identical updates produce a single log line;
        // customUserProperties() must not return null because map() is called on it.
        if (customProperties.map().equals(customUserProperties().map())) {
            return;
        }

        super.setCustomUserProperties(customProperties);
        // The Dictionary itself is passed to the log, so its text comes from Dictionary's toString
        // rather than from stringFromDictionary.
        PPLog.Log("KGLogAnalytics: CUSTOM USER PROPERTIES: %s", customProperties);
    }

    @Override
    public void setCustomScreenProperties(Dictionary customProperties) {
        if (!isEnabled()) return;

        // catch nulls and convert them to empty dictionaries so logs will work correctly
        if (customProperties == null) {
            customProperties = new Dictionary();
        }

        // Same de-duplication as for user properties, compared against the current screen
        // properties.
        if (customProperties.map().equals(customScreenProperties().map())) {
            return;
        }

        super.setCustomScreenProperties(customProperties);
        PPLog.Log("KGLogAnalytics: CUSTOM SCREEN PROPERTIES: %s", customProperties);
    }

    //endregion

    // region Navigation Events
    @Override
    public void setFeedName(String feedName) {
        if (!isEnabled()) return;

        super.setFeedName(feedName);
        // The feed name is logged under the label OPDS Name.
        PPLog.Log("KGLogAnalytics: EVENT: OPDS Name: %s", feedName);
    }

    @Override
    public void setAppName(String appName) {
        if (!isEnabled()) return;

        super.setAppName(appName);
        PPLog.Log("KGLogAnalytics: APP NAME: %s", appName);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        if (!isEnabled()) return;

        // The cast selects the two-argument Document overload with no document; the guard then
        // runs again there.
        setPageViewInPageControl(pageControl, (Document) null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {
        if (!isEnabled()) return;

        super.setPageViewInPageControl(pageControl, doc);
        // context() is read after the super call, so the details show what the base class stored
        // for this page; screenNameForPage gets doc, which is null when reached from the
        // one-argument overload.
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenNameForPage(pageControl, doc), stringFromDictionary(this.context()));
    }

    // use this if you do not want to connect the page to the doc
    @Override
    public void setScreen(String pageName)
    {
        if (!isEnabled()) return;

        super.setScreen(pageName);
        // The screen name is logged as given, with the same context dump as the page-control
        // screen events.
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", pageName, stringFromDictionary(this.context()));
    }

    @Override
    public void setScreen(String pageName, Document doc) {
        if (!isEnabled()) return;

        super.setScreen(pageName, doc);
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", pageName, stringFromDictionary(this.context()));
    }

    @Override
    public void setScreen(String pageName, Scrapbook scrapbook) {
        if (!isEnabled()) return;

        super.setScreen(pageName, scrapbook);
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", pageName, stringFromDictionary(this.context()));
    }

    @Override
    public void trackLogin() {
        if (!isEnabled()) return;

        super.trackLogin();
        PPLog.Log("KGLogAnalytics: EVENT: Login");
    }

    @Override
    public void trackLogout() {
        if (!isEnabled()) return;

        super.trackLogout();
        PPLog.Log("KGLogAnalytics: EVENT: Logout");
    }

    @Override
    public void trackNavigatorHidden(boolean wasHidden) {
        if (!isEnabled()) return;

        super.trackNavigatorHidden(wasHidden);
        PPLog.Log("KGLogAnalytics: EVENT: Navigator %s", (wasHidden) ? "HIDDEN" : "SHOWN");
    }

    @Override
    public void trackTableOfContentsHidden(boolean wasHidden) {
        if (!isEnabled()) return;

        super.trackTableOfContentsHidden(wasHidden);
        PPLog.Log("KGLogAnalytics: EVENT: Table of Contents %s", (wasHidden) ? "HIDDEN" : "SHOWN");
    }

    @Override
    public void trackNavigatorItemClicked() {
        if (!isEnabled()) return;

        super.trackNavigatorItemClicked();
        PPLog.Log("KGLogAnalytics: EVENT: Navigator Item Clicked");
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        if (!isEnabled()) return;

        super.trackTableOfContentsItemClicked();
        PPLog.Log("KGLogAnalytics: EVENT: Table Of Contents Item Clicked");
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        if (!isEnabled()) return;

        super.trackAddToScrapbook(scrapbook);
        PPLog.Log("KGLogAnalytics: EVENT: Add to Scrapbook");
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        if (!isEnabled()) return;

        super.trackRemoveFromScrapbook(scrapbook);
        PPLog.Log("KGLogAnalytics: EVENT: Remove from Scrapbook");
    }

    @Override
    public void trackDownloadEnd(Document doc) {
        if (!isEnabled()) return;

        super.trackDownloadEnd(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Download End: %s", doc.name());
    }

    @Override
    public void trackDownloadError(Document doc, String errorMessage, URL erroredURL) {
        if (!isEnabled()) return;

        super.trackDownloadError(doc, errorMessage, erroredURL);
        // Each argument here is null-checked: a null doc prints "(null)" and a null URL prints an
        // empty string.
        PPLog.Log("KGLogAnalytics: EVENT: Download error: %s %s %s", (doc != null ? doc.name() : "(null)"), errorMessage, (erroredURL != null ? erroredURL.toExternalForm() : ""));
    }

    @Override
    public void trackDownloadFailed(Document doc) {
        if (!isEnabled()) return;

        super.trackDownloadFailed(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Download Failed: %s", doc.name());
    }

    @Override
    public void trackDownloadStart(Document doc) {
        if (!isEnabled()) return;

        super.trackDownloadStart(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Download Start: %s", doc.name());
    }

    @Override
    public void trackDocumentOpen(Document doc) {
        if (!isEnabled()) return;

        super.trackDocumentOpen(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Edition Opened: %s", doc.name());
    }

    @Override
    public void trackArchive(Document doc) {
        if (!isEnabled()) return;

        super.trackArchive(doc);
        PPLog.Log("KGLogAnalytics: EVENT: Archive: %s", doc.name());
    }

    @Override
    public void trackDeepLinkOpened(Uri deepLink) {
        if (!isEnabled()) return;

        super.trackDeepLinkOpened(deepLink);
        PPLog.Log("KGLogAnalytics: EVENT: Deep-link opened: %s", deepLink);
    }

    @Override
    public void trackSearchOpened() {
        if (!isEnabled()) return;

        super.trackSearchOpened();
        PPLog.Log("KGLogAnalytics: EVENT: Search Opened");
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        if (!isEnabled()) return;

        super.trackSearchPerformed(searchControl);
        // searchControl must be non-null, since its searchTerm() is read for the log.
        PPLog.Log("KGLogAnalytics: EVENT: Search Performed: %s", searchControl.searchTerm());
    }

    @Override
    public void trackOPDSFeedChecked(String opdsURL) {
        if (!isEnabled()) return;

        super.trackOPDSFeedChecked(opdsURL);
        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Checked: %s", opdsURL);
    }

    @Override
    public void trackOPDSFeedError(String opdsURL) {
        if (!isEnabled()) return;

        super.trackOPDSFeedError(opdsURL);
        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Error: %s", opdsURL);
    }
    //endregion

    // region Events
    @Override
    public void trackBackgroundEvent(String eventName, ArrayList<String> parameters) {
        if (!isEnabled()) return;

        super.trackBackgroundEvent(eventName, parameters);
        // This call dispatches to this class's two-argument override, so the event reaches the
        // base class twice, once as a background event and once as a current-screen event, and is
        // logged as a custom event.
        trackCurrentScreenEvent(eventName, parameters);
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, String screenName, ArrayList<String> parameters) {
        if (!isEnabled()) return;

        super.trackCurrentScreenEvent(eventName, screenName, parameters);

        // The line is built in steps so that screen name and parameters are added only when
        // non-null; eventName "tap", screen "Home" and parameters ["x","y"] give "EVENT: tap -
        // Home - x, y (custom)", with no KGLogAnalytics: prefix.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("EVENT: ");
        stringBuilder.append(eventName);
        if (screenName != null) {
            stringBuilder.append(" - ");
            stringBuilder.append(screenName);
        }
        if (parameters != null) {
            stringBuilder.append(" - ");
            // An empty, non-null list makes parameterString return null, which StringBuilder
            // appends as the text null.
            stringBuilder.append(parameterString(parameters));
        }
        stringBuilder.append(" (custom)");

        PPLog.Log(stringBuilder.toString());
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, ArrayList<String> parameters) {
        if (!isEnabled()) return;

        super.trackCurrentScreenEvent(eventName, parameters);

        // The null check picks a format without the parameter part, so a missing list prints
        // "EVENT: name (custom)".
        if (parameters != null) {
            PPLog.Log("KGLogAnalytics: EVENT: %s - %s (custom)", eventName, parameterString(parameters));
        } else {
            PPLog.Log("KGLogAnalytics: EVENT: %s (custom)", eventName);
        }
    }

    @Override
    public void trackSoundStarted(String soundName)
    {
        if (!isEnabled()) return;

        super.trackSoundStarted(soundName);
        PPLog.Log("KGLogAnalytics: EVENT: Sound Started - %s", soundName);
    }

    @Override
    public void trackSoundStopped(String soundName) {
        if (!isEnabled()) return;

        super.trackSoundStopped(soundName);
        PPLog.Log("KGLogAnalytics: EVENT: Sound Stopped - %s", soundName);
    }

    @Override
    public void trackSoundPlayerOpened() {
        if (!isEnabled()) return;

        super.trackSoundPlayerOpened();
        PPLog.Log("KGLogAnalytics: EVENT: Sound Player Opened");
    }

    @Override
    public void trackShare(PagedDocControl docController, String inServiceName, boolean succeeded) {
        if (!isEnabled()) return;

        super.trackShare(docController, inServiceName, succeeded);
        // Only the service name and outcome are logged; the doc controller goes only to super.
        PPLog.Log("KGLogAnalytics: EVENT: Share via: %s Succeeded: %s", inServiceName, succeeded ? "YES" : "NO");
    }

    @Override
    public void trackShareOpened() {
        if (!isEnabled()) return;

        super.trackShareOpened();
        PPLog.Log("KGLogAnalytics: EVENT: Shared Opened");
    }

    @Override
    public void trackTextResize(String size) {
        if (!isEnabled()) return;

        super.trackTextResize(size);
        PPLog.Log("KGLogAnalytics: EVENT: Text Resize: %s", size);
    }

    @Override
    public void trackFullScreenImage(String imageName) {
        if (!isEnabled()) return;

        super.trackFullScreenImage(imageName);
        PPLog.Log("KGLogAnalytics: EVENT: Full Screen Image: %s", imageName);
    }

    @Override
    public void trackCustomHTMLInteraction(String jsonString) {
        if (!isEnabled()) return;

        super.trackCustomHTMLInteraction(jsonString);
        PPLog.Log("KGLogAnalytics: EVENT: CustomHTMLInteraction - %s", jsonString);
    }

    @Override
    public void trackFirstRun() {
        if (!isEnabled()) return;

        super.trackFirstRun();
        PPLog.Log("KGLogAnalytics: EVENT: FirstRun");
    }

    @Override
    public void trackProductTapped(String articleID)
    {
        if (!isEnabled()) return;

        super.trackProductTapped(articleID);
        PPLog.Log("KGLogAnalytics: EVENT: Product Tapped - %s", articleID);
    }

    @Override
    public void trackProductShared(String articleID) {
        if (!isEnabled()) return;

        super.trackProductShared(articleID);
        PPLog.Log("KGLogAnalytics: EVENT: Product Shared - %s", articleID);
    }

    @Override
    public void trackProductShopped(String articleID) {
        if (!isEnabled()) return;

        super.trackProductShopped(articleID);
        PPLog.Log("KGLogAnalytics: EVENT: Product Shopped - %s", articleID);
    }

    @Override
    public void trackWishlistAdd(String articleID) {
        if (!isEnabled()) return;

        super.trackWishlistAdd(articleID);
        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Add - %s", articleID);
    }

    @Override
    public void trackWishlistRemove(String articleID) {
        if (!isEnabled()) return;

        super.trackWishlistRemove(articleID);
        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Remove - %s", articleID);
    }

    @Override
    public void trackWishlistClear(String articleID) {
        if (!isEnabled()) return;

        super.trackWishlistClear(articleID);
        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Clear - %s", articleID);
    }

    @Override
    public void trackWishlistShare(String articleID)
    {
        if (!isEnabled()) return;

        super.trackWishlistShare(articleID);
        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Share - %s", articleID);
    }

    @Override
    public void trackFilterClicked(String filterName)
    {
        if (!isEnabled()) return;

        super.trackFilterClicked(filterName);
        PPLog.Log("KGLogAnalytics: EVENT: Filter clicked - %s", filterName);
    }

    @Override
    public void trackPromoClicked(String promoText)
    {
        if (!isEnabled()) return;

        super.trackPromoClicked(promoText);
        // Promo text is logged verbatim, like the product and wishlist events above, which also
        // pass their string straight to the log.
        PPLog.Log("KGLogAnalytics: EVENT: Promo Clicked - %s", promoText);
    }

    //endregion
}
