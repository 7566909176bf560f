/*
 * Fans every analytics call out to a list of KGAnalytics delegates, so the rest of the app talks
 * to one object. The list is created lazily with a KGLogAnalytics as its first member, and
 * addAnalytics/removeAnalytics/resetAnalytics change it. setScreen and setPageViewInPageControl
 * calls pass through screenAlreadyRecorded first, which remembers the last screen name, attached
 * object and page number, and drops exact repeats; track calls are forwarded without that check.
 * The enabled flag is stored inverted under "KGAnalyticsManagerDisabled" and pushed to delegates
 * on change. init() must run, as sharedInstance() does, to register for configuration changes and
 * load that flag.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Implements KGAnalytics itself so callers can treat it like any delegate; ComponentCallbacks lets
 * the application context deliver configuration changes once init() has registered it.
 */
public class KGAnalyticsManager implements KGAnalytics, ComponentCallbacks {

    /**
     * Set by sharedInstance() on first use; being protected it can also be assigned elsewhere, in
     * which case sharedInstance() returns that object as is, without running init() on it.
     */
    protected static KGAnalyticsManager sharedInstance;
    /**
     * Read only through delegates(); null until first access, so go through delegates() to get the
     * default logging delegate added.
     */
    private ArrayList<KGAnalytics> _delegates;
    /**
     * Holds the inverse of the stored "KGAnalyticsManagerDisabled" value; stays true until init()
     * reads storage.
     */
    private boolean _enabled = true;

    /**
     * Holds either a String screen name or the PagedDocControl itself; strings are compared with
     * equals, controls by identity.
     */
    private Object lastScreenName = null;
    /**
     * Compared by identity only, so a different Document or Scrapbook instance counts as a new
     * screen even if it stands for the same content.
     */
    private Object lastScreenObject = null;
    /**
     * Only meaningful while lastScreenName is a PagedDocControl; every string screen resets it.
     */
    private int lastPageNumber = -1;    // -1 means no page number recorded

    /**
     * Lazily builds the list with a KGLogAnalytics first, so it gets each call before any added
     * delegate. After resetAnalytics() the list exists but is empty, and the logger is not
     * re-added.
     */
    private ArrayList<KGAnalytics> delegates() {
        if (_delegates == null) {
            _delegates = new ArrayList<KGAnalytics>();
            _delegates.add((KGAnalytics)new KGLogAnalytics().init());
        }

        return _delegates;
    }

    // returns a comma-separated list of parameter type names for method.
    private String parameterTypes(Method method) {
        // Used only for the "Not implemented" log line; e.g. a method taking (PagedDocControl,
        // Document) yields "PagedDocControl, Document", and one with no parameters yields "".
        Class[] types = method.getParameterTypes();
        String ret = "";
        for (Class type : types) {
            // The separator goes before each name except the first, so no trailing comma is left.
            if (!ret.isEmpty()) {
                ret += ", ";
            }
            ret += type.getSimpleName();
        }
        return ret;
    }

    // returns true if last call to setScreen* with matching screenName AND matching object.
    // and stored screenName+screenObject if not, also accounting for PagedDocControl page number
    private boolean screenAlreadyRecorded(Object screenName, Object screenObject) {
        // A control view is a repeat only if the same control object is still on the same page
        // with the same attached object; e.g. page 3 then page 4 of one control both pass, and a
        // second call on page 4 is dropped.
        if (screenName instanceof PagedDocControl) {
            int newPageNumber = ((PagedDocControl)screenName).pageNumber();
            if ((lastScreenName == screenName) && (lastPageNumber == newPageNumber) && (lastScreenObject == screenObject)) {
                return true;
            }
            // Saved before the shared assignments below so the next call compares against this
            // page.
            lastPageNumber = newPageNumber;
        } else if (screenName instanceof String) {
            // Cleared even when the call turns out to be a repeat, since a string screen has no
            // page.
            lastPageNumber = -1;
            // Calling equals on the new name keeps this valid when lastScreenName is a control or
            // null. Example: setScreen("/Storefront") twice sends once; with "/Feedpicker" between
            // them, all three are sent.
            if (screenName.equals(lastScreenName) && (lastScreenObject == screenObject)) {
                return true;
            }
        }

        // Reached for new screens and for names that are neither String nor PagedDocControl, such
        // as a null name, which is therefore never treated as a repeat.
        lastScreenName = screenName;
        lastScreenObject = screenObject;
        return false;
    }

    /**
     * Creates the instance on the first call and runs init() on it once; later calls return that
     * same object.
     */
    public static KGAnalyticsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = (KGAnalyticsManager)new KGAnalyticsManager().init();
        }

        return sharedInstance;
    }

    /**
     * Only logs; it never rejects the delegate, and does nothing unless the PPConfig flag "Test
     * Analytics" is true.
     */
    private void testAnalyticsImplementation(KGAnalytics analytics) {
        // If "Test Analytics" is set then scan for any KGAnalytics method not implemented by analytics implementation
        if (PPConfig.sharedConfig().booleanForKey("Test Analytics")) {
            PPLog.Log("KGAnalyticsManager: Testing implementation of %s", analytics.getClass().getName());
            Method[] analyticsMethods = KGAnalytics.class.getDeclaredMethods();
            // getDeclaredMethods lists only methods declared by the delegate's own class, so a
            // method implemented in a superclass is not found here and gets reported.
            Method[] implementedMethods = analytics.getClass().getDeclaredMethods();
            for (Method method : analyticsMethods) {
                if (Modifier.isPublic(method.getModifiers()) && !method.getName().contains("$")) {
                    boolean isImplemented = false;
                    Method foundMethod = null;
                    for (Method implementedMethod : implementedMethods) {
                        // A match needs the same name and an equal parameter type array, so an
                        // overload with other parameter types does not count.
                        if (implementedMethod.getName().equals(method.getName()) &&
                                Arrays.equals(implementedMethod.getParameterTypes(), method.getParameterTypes())) {
                            isImplemented = true;
                            foundMethod = implementedMethod;
                            break;
                        }
                    }
                    // Report methods not found, or only declared by KGAnalytics or KGAnalyticsContext
                    if (!isImplemented || foundMethod.getDeclaringClass().equals(KGAnalytics.class) ||
                            foundMethod.getDeclaringClass().equals(KGAnalyticsContext.class)) {
                        // Logs the delegate's simple class name, the method name and its parameter
                        // types from parameterTypes().
                        PPLog.Log("KGAnalyticsManager: Not implemented : %s.%s(%s)", analytics.getClass().getSimpleName(), method.getName(), parameterTypes(method));
                    }
                }
            }
        }
    }

    /**
     * Appended after existing delegates, so it is called last. The same object can be added twice
     * and would then receive every call twice.
     */
    public void addAnalytics(KGAnalytics analytics) {
        delegates().add(analytics);
        testAnalyticsImplementation(analytics);
        // Brings the new delegate in line with the current state, since setEnabled() forwards only
        // on a change and would never reach a delegate added afterwards.
        analytics.setEnabled(isEnabled());
    }

    /**
     * Registering with the application context is what makes onConfigurationChanged run; an
     * instance never given init() gets no such calls and keeps _enabled true.
     */
    @Override
    public Object init() {
        Application.context().registerComponentCallbacks(this);
        // The stored key records "disabled", so its value is negated here.
        _enabled = !(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));
        return this;
    }

    @Override
    public Object init(Dictionary parameters) { return init(); }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (KGAnalytics delegate : delegates()) {
            ((KGAnalyticsContext)delegate).updateDeviceOrientation(null);
        }
    }

    @Override
    public void onLowMemory() {
    }

    public void removeAnalytics(KGAnalytics analytics) {
        // ArrayList.remove(Object) drops only the first equal entry, so a delegate added twice
        // stays in once.
        delegates().remove(analytics);
    }

    public void resetAnalytics() {
        // Also removes the default KGLogAnalytics, which delegates() does not restore because the
        // list is no longer null.
        delegates().clear();
    }

    @Override
    public void setAppName(String name) {
        for (KGAnalytics delegate : delegates()) {
            delegate.setAppName(name);
        }
    }

    @Override
    public void setCustomUserProperties(Dictionary properties)
    {
        for (KGAnalytics delegate : delegates()) {
            delegate.setCustomUserProperties(properties);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A repeat of the current value returns early, so neither delegates nor storage are
        // touched.
        if (enabled != _enabled) {
            _enabled = enabled;
            for (KGAnalytics delegate : delegates()) {
                delegate.setEnabled(enabled);
            }
            UserDefaults defaults = new UserDefaults();
            // Stored negated to match the read in init(), then synchronize() is called on this
            // same UserDefaults instance.
            defaults.setBool(!enabled, "KGAnalyticsManagerDisabled");
            defaults.synchronize();
        }
    }

    @Override
    public void setFeedName(String name) {
        for (KGAnalytics delegate : delegates()) {
            delegate.setFeedName(name);
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control) {
        if (screenAlreadyRecorded(control, null)) return;

        for (KGAnalytics delegate : delegates()) {
            delegate.setPageViewInPageControl(control);
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control, Document document) {
        // The Document is compared by identity, so another instance on the same control and page
        // is sent again.
        if (screenAlreadyRecorded(control, document)) return;

        for (KGAnalytics delegate : delegates()) {
            delegate.setPageViewInPageControl(control, document);
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control, Scrapbook scrapbook) {
        // Scrapbook and Document share the lastScreenObject slot; switching from one to the other
        // on the same page is sent as a new view.
        if (screenAlreadyRecorded(control, scrapbook)) return;

        for (KGAnalytics delegate : delegates()) {
            delegate.setPageViewInPageControl(control, scrapbook);
        }
    }

    @Override
    public void setScreen(String name) {
        if (screenAlreadyRecorded(name, null)) return;

        for (KGAnalytics delegate : delegates()) {
            delegate.setScreen(name);
        }
    }

    @Override
    public void setScreen(String name, Document doc) {
        if (screenAlreadyRecorded(name, doc)) return;

        for (KGAnalytics delegate : delegates()) {
            delegate.setScreen(name, doc);
        }
    }

    @Override
    public void setScreen(String name, Scrapbook scrapbook) {
        if (screenAlreadyRecorded(name, scrapbook)) return;

        for (KGAnalytics delegate : delegates()) {
            delegate.setScreen(name, scrapbook);
        }
    }

    /**
     * Spaces are stripped from each part before the "/%s/%s" pattern joins them, e.g. ("My
     * Account", "App Store") gives "/MyAccount/AppStore"; both must be non-null because replace is
     * called on them.
     */
    public void setScreen(String page, String subpage) {
        // Casting null selects the (String, Document) overload, which would otherwise clash with
        // (String, Scrapbook) and with this (String, String) method.
        setScreen( PPStringUtils.machineFormat("/%s/%s", page.replace(" ", ""), subpage.replace(" ", "")), (Document)null);
    }

    /**
     * Turns a settings or account screen and its identifier into a page/subpage pair for
     * setScreen(page, subpage). identifier must be non-null for a DetailViewController, since
     * contains() is called on it.
     */
    public void setScreenDetail(Activity detailScreen, String identifier) {
        String page = null;
        String subpage = null;

        if (detailScreen instanceof DetailViewController) {
            // Checked before "account", so an identifier holding both words is filed under
            // settings; inside, "general" wins over "webcontent"/"custom", which win over
            // "privacy".
            if (identifier.contains("settings")) {
                page = PPStringUtils.get(R.string.pugpig_title_settings);
                if (identifier.contains("general")) {
                    subpage = PPStringUtils.get(R.string.pugpig_title_settings_general);
                } else if (identifier.contains("webcontent") || identifier.contains("custom")) {
                    // Takes the text after the last underscore, or the whole identifier if it has
                    // none; e.g. "settings_custom_About" gives "About", lowercased with the
                    // default locale to "about" as the lookup key.
                    String identifierForLocalization = identifier.split("_")[identifier.split("_").length - 1];
                    subpage = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, identifierForLocalization.toLowerCase(Locale.getDefault()));
                } else if (identifier.contains("privacy")) {
                    subpage = PPStringUtils.get(R.string.pugpig_title_settings_privacy);
                }
            } else if (identifier.contains("account")) {
                page = PPStringUtils.get(R.string.pugpig_title_account);
                if (identifier.contains("existing_subscribers")) {
                    subpage = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
                } else if (identifier.contains("inapp_purchases")) {
                    subpage = PPStringUtils.get(R.string.pugpig_title_account_appstore);
                }
            }
        } else if (detailScreen instanceof AccountViewController) {
            page = PPStringUtils.get(R.string.pugpig_title_account);
        } else if (detailScreen instanceof SettingsViewController) {
            page = PPStringUtils.get(R.string.pugpig_title_settings);
        }

        // Runs after the class checks, so a matching menu option's label replaces any subpage
        // picked above; no match leaves it as it was.
        if (detailScreen instanceof Callbacks) {
            try {
                Callbacks callbacks = (Callbacks)detailScreen;
                MenuOptions.Item selectedOption = callbacks.menuOptions().get(identifier);
                if (selectedOption != null) {
                    subpage = selectedOption.toString();
                }
            } catch (Exception e) {}
        }

        // With no page, even a subpage from the menu lookup is dropped and the result is
        // "/Unknown/"; with a page but no subpage the subpage becomes "Unknown" after the
        // localized title.
        if (page == null) {
            subpage = "";
            page = "Unknown";
        } else if (subpage == null) {
            subpage = "Unknown";
        }

        setScreen(page, subpage);
    }

    public void setScreenDocumentNavigator(Document document) {
        // The document is passed as the attached object, so opening the navigator for a different
        // document instance is sent again.
        setScreen("/Edition/Navigator", document);
    }

    public void setScreenDocumentSynopsis(Document document) {
        setScreen("/Edition/Synopsis", document);
    }

    public void setScreenFeedPicker() {
        // The null Document matches what the one-argument setScreen passes, so
        // setScreen("/Feedpicker") and this call count as the same screen.
        setScreen("/Feedpicker", (Document)null);
    }

    public void setScreenScrapbookNavigator(Scrapbook scrapbook) {
        // Uses the Scrapbook overload, so the scrapbook instance is the object compared for
        // repeats.
        setScreen("/Scrapbook/Navigator", scrapbook);
    }

    public void setScreenSlideshow(int sceneID) {
        // Goes through the one-argument setScreen; e.g. sceneID 7 gives "/Slideshow/7", and the
        // same scene twice in a row is sent once.
        setScreen( PPStringUtils.machineFormat("/Slideshow/%d", sceneID));
    }

    public void setScreenStorefront() {
        setScreen("/Storefront", (Document)null);
    }

    @Override
    public void setVersion(String version) {
        // Plain pass-through like the methods below: it neither reads nor updates the last-screen
        // state used by setScreen.
        for (KGAnalytics delegate : delegates()) {
            delegate.setVersion(version);
        }
    }

    @Override
    public void syncSubscriberState() {
        for (KGAnalytics delegate : delegates()) {
            delegate.syncSubscriberState();
        }
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackAddToScrapbook(scrapbook);
        }
    }

    @Override
    public void trackApplicationDidEnterBackground() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackApplicationDidEnterBackground();
        }
    }

    @Override
    public void trackApplicationReset() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackApplicationReset();
        }
    }

    @Override
    public void trackApplicationWillEnterForeground() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackApplicationWillEnterForeground();
        }
    }

    @Override
    public void trackArchive(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackArchive(document);
        }
    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackAutoArchiveDurationChanged(duration);
        }
    }

    @Override
    public void trackAutoDownloadEnd(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackAutoDownloadEnd(document);
        }
    }

    @Override
    public void trackAutoDownloadFailed(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackAutoDownloadFailed(document);
        }
    }

    @Override
    public void trackAutoDownloadStart(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackAutoDownloadStart(document);
        }
    }
    @Override
    public void trackBackgroundDownloadDeferred() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackBackgroundDownloadDeferred();
        }
    }
    @Override
    public void trackBackgroundEvent(String action, Document doc, ArrayList context) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackBackgroundEvent(action, doc, context);
        }
    }

    @Override
    public void trackBackgroundEvent(String action, ArrayList context) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackBackgroundEvent(action, context);
        }
    }

    @Override
    public void trackBackgroundPushFailed(String reason) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackBackgroundPushFailed(reason);
        }
    }

    @Override
    public void trackBackgroundPushReceived() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackBackgroundPushReceived();
        }
    }

    @Override
    public void trackBuyAction(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackBuyAction(document);
        }
    }

    @Override
    public void trackCurrentScreenEvent(String action, String label, ArrayList<String> context) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackCurrentScreenEvent(action, label, context);
        }
    }

    @Override
    public void trackCurrentScreenEvent(String action, ArrayList context) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackCurrentScreenEvent(action, context);
        }
    }
    @Override
    public void trackCustomHTMLInteraction(String text) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackCustomHTMLInteraction(text);
        }
    }

    @Override
    public void trackDeepLinkOpened(Uri url) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDeepLinkOpened(url);
        }
    }

    @Override
    public void trackDeveloperEvent(String event) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDeveloperEvent(event);
        }
    }

    @Override
    public void trackDocumentOpen(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDocumentOpen(document);
        }
    }

    @Override
    public void trackDownloadAction(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadAction(document);
        }
    }

    @Override
    public void trackDownloadCancelled(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadCancelled(document);
        }
    }

    @Override
    public void trackDownloadEnd(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadEnd(document);
        }
    }

    @Override
    public void trackDownloadError(Document document, String error, URL url) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadError(document, error, url);
        }
    }

    @Override
    public void trackDownloadFailed(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadFailed(document);
        }
    }

    @Override
    public void trackDownloadStart(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadStart(document);
        }
    }

    @Override
    public void trackExternalLinkOpened(String url) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackExternalLinkOpened(url);
        }
    }

    @Override
    public void trackFilterClicked(String feedName) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackFilterClicked(feedName);
        }
    }

    @Override
    public void trackFirstRun() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackFirstRun();
        }
    }

    @Override
    public void trackFullScreenImage(String eventName) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackFullScreenImage(eventName);
        }
    }

    @Override
    public void trackLogin() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackLogin();
        }
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackLoginFailedWithError(error);
        }
    }

    @Override
    public void trackLogout() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackLogout();
        }
    }

    @Override
    public void trackMobileDownloadsChanged(boolean allow) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackMobileDownloadsChanged(allow);
        }
    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackNavigatorHidden(hidden);
        }
    }

    @Override
    public void trackNavigatorItemClicked() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackNavigatorItemClicked();
        }
    }

    @Override
    public void trackNightModeChanged(boolean nightMode) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackNightModeChanged(nightMode);
        }
    }

    @Override
    public void trackNotificationsChanged(boolean notifications) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackNotificationsChanged(notifications);
        }
    }

    @Override
    public void trackOPDSFeedChecked(String feedName) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackOPDSFeedChecked(feedName);
        }
    }

    @Override
    public void trackOPDSFeedError(String feedUrl) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackOPDSFeedError(feedUrl);
        }
    }

    @Override
    public void trackPreviewAction(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackPreviewAction(document);
        }
    }

    @Override
    public void trackPreviewOpen(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackPreviewOpen(document);
        }
    }

    @Override
    public void trackProductShared(String productId) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackProductShared(productId);
        }
    }

    @Override
    public void trackProductShopped(String productId) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackProductShopped(productId);
        }
    }

    @Override
    public void trackProductTapped(String productId) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackProductTapped(productId);
        }
    }

    @Override
    public void trackPromoClicked(String promoId) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackPromoClicked(promoId);
        }
    }

    @Override
    public void trackRefreshAction(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackRefreshAction(document);
        }
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackRemoveFromScrapbook(scrapbook);
        }
    }

    @Override
    public void trackSearchOpened() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSearchOpened();
        }
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSearchPerformed(searchControl);
        }
    }

    @Override
    public void trackShare(PagedDocControl control, String activityType, boolean completed) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackShare(control, activityType, completed);
        }
    }

    @Override
    public void trackShareOpened() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackShareOpened();
        }
    }

    @Override
    public void trackSingleIssuePurchase(String productId, String productName, double price, String currency, String referrer)
    {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSingleIssuePurchase(productId, productName, price, currency, referrer);
        }
    }

    @Override
    public void trackSoundPlayerOpened() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSoundPlayerOpened();
        }
    }

    @Override
    public void trackSoundStarted(String url) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSoundStarted(url);
        }
    }

    @Override
    public void trackSoundStopped(String url) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSoundStopped(url);
        }
    }

    @Override
    public void trackSubscriptionAction() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSubscriptionAction();
        }
    }

    @Override
    public void trackSubscriptionChosen(String productId) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSubscriptionChosen(productId);
        }
    }

    @Override
    public void trackSubscriptionPurchase(String productId, String productName, double price, String currency, String referrer)
    {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSubscriptionPurchase(productId, productName, price, currency, referrer);
        }
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackTableOfContentsHidden(hidden);
        }
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackTableOfContentsItemClicked();
        }
    }

    @Override
    public void trackTextResize(String size) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackTextResize(size);
        }
    }

    @Override
    public void trackUpdateAction(Document document) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackUpdateAction(document);
        }
    }

    @Override
    public void trackUserDataCapture() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackUserDataCapture();
        }
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackUserDataCaptureFailedWithError(error);
        }
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackUserDataCaptureSkipped();
        }
    }

    @Override
    public void trackViewWillAppear(ViewController viewController) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackViewWillAppear(viewController);
        }
    }

    @Override
    public void trackViewWillDisappear(ViewController viewController) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackViewWillDisappear(viewController);
        }
    }

    @Override
    public void trackWifiDownloadsChanged(boolean allow) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWifiDownloadsChanged(allow);
        }
    }

    @Override
    public void trackWishlistAdd(String productId) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWishlistAdd(productId);
        }
    }

    @Override
    public void trackWishlistClear(String productId) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWishlistClear(productId);
        }
    }

    @Override
    public void trackWishlistRemove(String productId) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWishlistRemove(productId);
        }
    }

    @Override
    public void trackWishlistShare(String productId) {
        // Like every track call, this reaches only the delegates in the list at call time; one
        // added later gets no replay of earlier events.
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWishlistShare(productId);
        }
    }
}
