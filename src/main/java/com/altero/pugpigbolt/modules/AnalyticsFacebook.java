/*
 * Forwards app events to the Facebook App Events logger. The constructor configures the SDK's app
 * id, name and client token from the config and initialises it with automatic event logging and
 * advertiser id collection turned on. sendEvent turns the category, the label value and the extra
 * dimensions into a parameter bundle. Screens, enabling and user info are ignored.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;

import java.util.List;
import java.util.Map;

public class AnalyticsFacebook extends AnalyticsProvider {
    private final AppEventsLogger logger;

    public AnalyticsFacebook(BoltConfig.FacebookConfig config, boolean isAggregate) {
        super(config, isAggregate);

        FacebookSdk.setApplicationId(config.appID);
        FacebookSdk.setApplicationName(config.displayName);
        FacebookSdk.setClientToken(config.clientToken);

        Context ctx = App.getContext();
        FacebookSdk.sdkInitialize(ctx);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        logger = AppEventsLogger.newLogger(ctx);
    }

    @Override
    public void sendEvent(String event, String category, String labelField, Map<String, String> extra) {
        // The logger is assigned in the constructor, so this check only matters if newLogger gives
        // back null.
        if (logger == null) {
            return;
        }

        Bundle params = new Bundle();
        if (!TextUtils.isEmpty(category)) {
            params.putString("pugpigCategory", category);
        }
        // extra must be non-null here. The label value is looked up by the labelField key and sent
        // as "pugpigParam".
        if (!TextUtils.isEmpty(extra.get(labelField))) {
            params.putString("pugpigParam", extra.get(labelField));
        }

        // The bundle is capped at 25 entries, and the category and label entries count toward that
        // cap. Each key is shortened and cut to 40 characters. Two dimensions that map to the same
        // key overwrite each other without growing the bundle.
        for (Map.Entry<String, String> p : extra.entrySet()) {
            if (params.size() == 25) {
                break;
            }
            String key  = StringUtils.prefix(Analytics.Dimension.shortDimensionFor(p.getKey()), 40);
            params.putString(key, p.getValue());
        }

        logger.logEvent(event, params);
    }

    @Override
    public void setScreen(Activity target, String title, Map<String, String> extra) {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setUserInfo(Map<String, String> auth, Map<String, List<String>> userIds) {

    }
}
