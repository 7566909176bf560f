// Stand-in for the Google Analytics SDK (com.google.android.gms:play-services-analytics) in this
// build: that SDK is not served here. The tracker keeps its parameters and logs each hit instead
// of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<String, String>();
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        params.put("&aip", anonymize ? "1" : "0");
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // This flag is only recorded for the log line, while the real tracker collects the
        // advertising id when it is true.
        advertisingIdCollection = enabled;
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * A null value removes the parameter.
     */
    public void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /**
     * The hit is the tracker's parameters overlaid with the given ones; nothing is kept while the
     * app has opted out.
     */
    public void send(Map<String, String> hit) {
        if (analytics.isAppOptOut()) {
            return;
        }
        Map<String, String> all = new LinkedHashMap<String, String>(params);
        all.putAll(hit);
        // The merged hit is only logged, while the real tracker queues it for dispatch.
        Log.i(GoogleAnalytics.TAG, "send (advertising id collection " + advertisingIdCollection + "): " + all);
    }
}
