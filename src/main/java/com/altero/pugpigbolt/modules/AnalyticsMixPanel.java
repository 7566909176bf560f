/*
 * Sends events, screens and user profiles to Mixpanel. The constructor gets the Mixpanel instance,
 * identifies events and people with the current distinct id, and registers for activity lifecycle
 * callbacks so that queued events are flushed when an activity is destroyed. sendEvent and
 * setScreen both track through props, which merges fixed version values, the category, the
 * dimensions and the app identifiers into one JSON object. setUserInfo switches to an explicit
 * user id and fills people properties, and only after that does props mirror the three status
 * dimensions into people properties when they change.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsMixPanel extends AnalyticsProvider implements Application.ActivityLifecycleCallbacks {

    private final MixpanelAPI mixpanel;
    /**
     * Turned on by setUserInfo once it has a non-empty user id. It is never turned off again, not
     * even on logout.
     */
    private boolean canSetUserDimensions = false;

    /**
     * Last values written to people properties for the status dimensions; a property is set again
     * only on change.
     */
    private String cachedHasSingleIssuePurchases;
    private String cachedNotificationStatus;
    private String cachedSubscriberStatus;

    public AnalyticsMixPanel(BoltConfig.MixPanelConfig config, boolean isAggregate) {
        super(config, isAggregate);

        //For debugging Mixpanel provider
        MPLog.setLevel(AppUtils.isDebugMode() ? 2 : 5);

        this.mixpanel = MixpanelAPI.getInstance(App.getContext(), config.token, false);

        //Set optional endpoint-server url
        if (!TextUtils.isEmpty(config.server)) {
            this.mixpanel.setServerURL(config.server);
        }

        //Must call identify, to ensure that events are correctly recorded to
        // the default cached user anonymous ID
        this.mixpanel.identify(this.mixpanel.getDistinctId());

        /**
        * Use this identity for people analytics
        */
        this.mixpanel.getPeople().identify(this.mixpanel.getDistinctId());

        //Register for activity lifecycle events
        if (App.getContext() instanceof Application) {
            ((Application)App.getContext()).registerActivityLifecycleCallbacks(this);
        }

        App.getLog().i("Mixpanel Identity %s", this.mixpanel.getDistinctId());
    }

    @Override
    public void sendEvent(String event, String category, String labelField, Map<String, String> extra) {
        final JSONObject props = props(category, extra);

        // The logout event is tracked before reset, so it is sent under the identity that is being
        // reset.
        mixpanel.track(event, props);

        //On logout reset MixPanel
        if ("BoltLogout".equals(event)) {
            mixpanel.reset();
        }
    }

    @Override
    public void setScreen(Activity target, String title, Map<String, String> extra) {
        // This writes into the caller's map, so extra must be mutable. Screens are tracked as an
        // event named "setScreen", and the empty category adds no category property.
        extra.put("pugpigScreenName", title);
        sendEvent("setScreen", "", null, extra);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Queued events are flushed before the opt-in state changes.
        if (mixpanel != null) {
            mixpanel.flush();
            if (enabled) mixpanel.optInTracking();
            else mixpanel.optOutTracking();
        }
    }

    private JSONObject props(String category, Map<String, String> extra) {
        JSONObject props = new JSONObject();
        JSONUtils.put(props, "pugpigBoltVersion", "4.1.2");
        JSONUtils.put(props, "pugpigConfigurationVersion", Integer.toString(App.getConfig().version));
        JSONUtils.put(props, "pugpigTimelineVersion", App.getMemoizedBoltTimelineOrStorefrontVersion());
        if (!TextUtils.isEmpty(category)) {
            JSONUtils.put(props, "category", category);
        }
        // Entries with a null key or value are skipped. Every other entry is stored under its
        // short dimension key.
        for (Map.Entry<String, String> p : extra.entrySet()) {
            String key = p.getKey();
            String value = p.getValue();
            if (key == null || value == null) continue;
            // Status dimensions are written to the people profile only after setUserInfo has
            // identified a user; before that they go only into event properties.
            if (canSetUserDimensions){
                switch (key)
                {
                    case "pugpigNotificationsAllowedStatus":
                        if (!value.equals(cachedNotificationStatus)) {
                            cachedNotificationStatus = value;
                            mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), p.getValue());
                        }
                        break;
                    case "pugpigHasSingleIssuePurchases":
                        if (!value.equals(cachedHasSingleIssuePurchases)) {
                            cachedHasSingleIssuePurchases = value;
                            mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), p.getValue());
                        }
                        break;
                    case "pugpigSubscriberStatus":
                        if (!value.equals(cachedSubscriberStatus)) {
                            cachedSubscriberStatus = value;
                            mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), p.getValue());
                        }
                        break;
                }
            }
            JSONUtils.put(props, Analytics.Dimension.shortDimensionFor(key), value);
        }

        // The app identifier properties are added after the dimensions.
        BoltConfig.AppIdentifiersConfig ids = App.getConfig().appIdentifiers;
        JSONUtils.put(props, "Pugpig App Name", ids.app_name);
        JSONUtils.put(props, "Pugpig Account Name", ids.account_name);
        JSONUtils.put(props, "Pugpig Account Code", ids.account_code);
        JSONUtils.put(props, "Pugpig Account External ID", ids.account_external_id);
        JSONUtils.put(props, "Pugpig Publication Name", ids.publication_name);
        JSONUtils.put(props, "Pugpig Publication Code", ids.publication_code);
        JSONUtils.put(props, "Pugpig Publication External ID", ids.publication_external_id);
        return props;
    }

    @Override
    public void setUserInfo(Map<String, String> auth, Map<String,List<String>> userIds) {
        String user = Analytics.UserDimension.userID(auth);
        // Without a user id the method returns before enabling people dimensions or changing
        // identity.
        if (TextUtils.isEmpty(user)) return;
        BoltConfig.AppIdentifiersConfig ids = App.getConfig().appIdentifiers;
        // In aggregate mode the publication code is prefixed, so code "abc" and user "42" give
        // "abc.42".
        if (isAggregate) {
            user = ids.publication_code + "." + user;
        }

        canSetUserDimensions = true;
        MixpanelAPI.People people = mixpanel.getPeople();
        // The prefixed id is compared with the current distinct id, so identify runs only when the
        // identity actually changes.
        if (!TextUtils.equals(user, mixpanel.getDistinctId())) {
            mixpanel.identify(user);
            people.set("User ID", user);
            App.getLog().d("Mixpanel explicit identity: %s", user);
        }
        // Every auth entry except the user id is copied to the people profile under its short key.
        for (String key : auth.keySet()) {
            if (!key.equals("http://schema.pugpig.com/user/id")) {
                people.set(Analytics.UserDimension.shortDimensionFor(key), Analytics.UserDimension.stringValue(key, auth));
            }
        }
        people.set("Pugpig App Name", ids.app_name);
        people.set("Pugpig Account Name", ids.account_name);
        people.set("Pugpig Account Code", ids.account_code);
        people.set("Pugpig Account External ID", ids.account_external_id);
        people.set("Pugpig Publication Name", ids.publication_name);
        people.set("Pugpig Publication Code", ids.publication_code);
        people.set("Pugpig Publication External ID", ids.publication_external_id);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //Flush events when an activity is destroyed
        mixpanel.flush();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
