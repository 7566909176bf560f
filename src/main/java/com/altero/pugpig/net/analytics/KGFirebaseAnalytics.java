/*
 * Sends app analytics to Firebase Analytics. init starts the Firebase app if needed and stores the
 * analytics instance that the enable, version, event and screen calls all use, so init must run
 * before any of them. Event parameters go through dimensions into a Bundle of string values. Event
 * and parameter names go through escapedKey to fit Firebase's naming rules.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KGFirebaseAnalytics extends SimpleAnalytics {

    private FirebaseAnalytics _firebaseAnalytics;

    private Bundle dimensions(HashMap<String, Object> params) {

        Bundle bundle = new Bundle();
        // Counts every non-null value, including ones of other types that are not added, so fewer
        // than 25 keys may reach the bundle.
        int count = 0;
        for (String key : params.keySet()) {

            Object value = params.get(key);
            if (value == null) {
                continue;
            }
            // Lists become one comma-separated string, e.g. ["a","b"] becomes "a,b", so they pass
            // the String check below.
            if (value instanceof ArrayList) {
                value = StringUtils.componentsJoinedByString((ArrayList) value, ",");
            }

            // Values that are neither strings nor lists are skipped but still counted.
            if (value instanceof String) {
                bundle.putString(escapedKey(key), escapedValue((String) value));
            }

            // Maximum of 25 dimensions
            count++;
            if (count == 25) {
                break;
            }
        }
        return bundle;
    }

    private static String escapedKey(String key) {
        // Only the first matching prefix is shortened, e.g. "KGAnalyticsContextIssue" becomes
        // "KGIssue".
        if (key.startsWith("KGAnalyticsContext")) {
            key = "KG" + key.substring("KGAnalyticsContext".length());
        }
        else if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            key = "KGU_" + key.substring("http://schema.pugpig.com/custom_analytics/".length());
        }
        else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
            key = "KGT_" + key.substring("http://schema.pugpig.com/custom_tags/".length());
        }

        // Prefix any names that aren't allowed with pp_
        if (key.startsWith("google_") ||
                key.startsWith("ga_") ||
                key.startsWith("firebase")) {
            key = "pp_" + key;
        }

        // Firebase has strict rules about what characters are allowed in a key.
        // Invalid characters get converted to underscores rather than being removed.
        // Leading underscores are dropped.
        StringBuilder sb = new StringBuilder(key.length());
        // Example: "-my key" maps to "_my_key", and the leading underscore is not appended, giving
        // "my_key". Underscores already at the start are dropped the same way.
        for (int i = 0; i < key.length(); ++i) {
            char c = key.charAt(i);
            if (!Character.isLetterOrDigit((c))) {
                c = '_';
            }
            if (c != '_' || sb.length() > 0) {
                sb.append(c);
            }
        }
        key = sb.toString();

        // Cut after escaping, so the 40-character limit applies to the final name.
        if (key.length() > 40) {
            key = key.substring(0, 40);
        }
        return key;
    }

    private static String escapedScreenName(String screenName) {
        if (screenName.length() > 100) {
            screenName = screenName.substring(0, 100);
        }
        return screenName;
    }



    private static String escapedValue(String value) {
        if (value.length() > 100) {
            value = value.substring(0, 100);
        }
        return value;
    }

    private void startFirebase() {
        // getInstance throws IllegalStateException when no default app exists; only then is one
        // initialized, so a repeat init does not create a second app.
        try {
            FirebaseApp.getInstance();
        }
        catch (IllegalStateException e) {
            FirebaseApp.initializeApp(Application.context());
        }
    }

    public Object init(Dictionary configuration) {
        super.init(configuration);

        startFirebase();
        // Assigned here and used by every public method below, which would fail on a null field if
        // init had not run.
        _firebaseAnalytics = FirebaseAnalytics.getInstance(Application.context());

        if (PPConfig.isDevelopmentMode()) {
            PPLog.Log("KGFirebaseAnalytics: To enable Firebase's analytics logging use these adb commands:\n" + "adb shell setprop log.tag.FA VERBOSE\n" + "adb shell setprop log.tag.FA-SVC VERBOSE");
        }
        return this;
    }

    public void setEnabled(boolean enabled) {
        _firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public void setVersion(String version) {
        super.setVersion(version);
        _firebaseAnalytics.setUserProperty("PP_Version", version);
    }

    public void trackEvent(String event, HashMap<String, Object> params) {
        Bundle bundle = dimensions(params);
        _firebaseAnalytics.logEvent(escapedKey(event), bundle);
    }

    public void trackScreen(String label, HashMap<String, Object> params) {

        Activity activity = Application.topActivity();
        // When no activity is on top, the screen is not recorded at all.
        if (activity != null) {
            _firebaseAnalytics.setCurrentScreen(activity, escapedScreenName(label), null/*Class override*/);
        }
    }
}
