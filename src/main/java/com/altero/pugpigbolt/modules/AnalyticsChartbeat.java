/*
 * Reports screen views to Chartbeat. The constructor sets up the tracker with the account and
 * domain. It then starts a timer that sends a user-interaction ping every 4.5 seconds while an
 * activity is in the foreground. setScreen works out a view id and a title from the screen name
 * and the dimensions, tells the tracker the user left the previous view when the id changes, and
 * then tracks the new view. setUserInfo marks the user as paid, logged in or anonymous, and events
 * and enabling are ignored.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartbeat.androidsdk.Tracker;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Analytics module for Chartbeat provider
 */

public class AnalyticsChartbeat extends AnalyticsProvider {

    private static final String LOG_TAG = "AnalyticsChartbeat";

    final String domain;
    final String viewIdMode;

    /**
     * Id of the last tracked view, null until the first setScreen call. setScreen compares against
     * it to decide whether to report leaving a view.
     */
    String currentViewId = null;

    public AnalyticsChartbeat(BoltConfig.ChartbeatConfig config, boolean isAggregate)
    {
        super(config, isAggregate);

        this.domain = config.domain;
        this.viewIdMode = config.viewIdMode;

        // If setup throws, the constructor only logs a warning and returns early. In that case
        // debug mode is not set and the interaction timer never starts, although domain and
        // viewIdMode are already assigned.
        try {
            Tracker.setupTracker(config.accountId, this.domain, App.getContext());
        }
        catch (Exception e){
            App.getLog().w("%s - %s", LOG_TAG, e.getLocalizedMessage());
            return;
        }

        Tracker.DEBUG_MODE = AppUtils.isDebugMode();

        // The task runs on the timer's own thread, so the ping is posted to the main looper to
        // make userInteracted run on the UI thread. The first run is after 4500 ms, then every
        // 4500 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (App.foregroundActivity()!=null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Tracker.userInteracted();
                    });
                }
            }
        }, 4500, 4500);

        App.getLog().i("%s - initialised.", LOG_TAG);
    }

    @Override
    public void sendEvent(String eventName, String category, String labelKey, Map<String, String> extraParams) {
        // not used
    }

    @Override
    public void setEnabled(boolean enabled) {
        // not used
    }

    @Override
    public void setScreen(Activity target, String screenName, Map<String, String> extraParams) {

        // The default id is the screen name, trimmed, with each run of whitespace replaced by one
        // hyphen, so " My  Page " becomes "My-Page".
        String viewId = sanitiseString(screenName);
        String editionName = Analytics.Dimension.stringValue("pugpigEditionName", extraParams);
        String pageName = Analytics.Dimension.stringValue("pugpigPageName", extraParams);

        // The title prefers the page name, then the edition name, then the raw screen name.
        String viewTitle;
        if (!TextUtils.isEmpty(pageName)) viewTitle = pageName;
        else if (!TextUtils.isEmpty(editionName)) viewTitle = editionName;
        else viewTitle = screenName;

        String authorName = Analytics.Dimension.stringValue("pugpigAuthor", extraParams);
        String sectionName = Analytics.Dimension.stringValue("pugpigSection", extraParams);

        // viewIdMode only overrides the id while a TabContainerActivity is showing content; any
        // other mode value keeps the sanitised screen name.
        if (target instanceof TabContainerActivity && ((TabContainerActivity)target).isViewingContent()) {

            if ("readable".equals(viewIdMode)) {
                // Use readable content id
                viewId = buildContentId(editionName, pageName);
            }
            else if ("url".equals(viewIdMode)) {
                // Use url from custom dimensions (may be null or empty)

                String urlStr =  Analytics.Dimension.stringValue("pugpigURL", extraParams);
                if (!TextUtils.isEmpty(urlStr))
                    viewId = urlStr;
            }
        }

        // TextUtils.equals treats two nulls as equal. Repeating the same id sends no leave call,
        // but trackView below still runs.
        if (!TextUtils.equals(viewId, currentViewId)) {

            if (currentViewId != null) Tracker.userLeftView(currentViewId);

            currentViewId = viewId;
        }

        Tracker.setAuthors(authorName);
        Tracker.setSections(sectionName);

        Tracker.trackView(target, viewId, viewTitle);
    }

    @Override
    public void setUserInfo(Map<String, String> auth, Map<String, List<String>> userIds) {

        // Mark current user state
        if (App.getAuth().hasActiveStoreSubscriptions())
            Tracker.setUserPaid();
        else if (App.getAuth().isAuthorisedByThirdParty())
            Tracker.setUserLoggedIn();
        else
            Tracker.setUserAnonymous();
    }


    /**
     * Empty or null elements are skipped, and one leading slash is stripped from each element
     * before it is sanitised and joined with "/".
     */
    private String buildContentId(String... elements) {
        StringBuilder b = new StringBuilder();
        b.append(domain);

        for (String item : elements) {
            if (!TextUtils.isEmpty(item)) {
                b.append("/");
                if (item.startsWith("/")) {
                    item = item.substring(1);
                }

                b.append(sanitiseString(item));
            }
        }

        return b.toString();
    }

    /**
     * Null passes through unchanged.
     */
    private String sanitiseString(String s) {
        return s != null ? s.trim().replaceAll("\\s+", "-") : null;
    }
}
