// Stand-in for the Firebase Analytics SDK (com.google.firebase:firebase-analytics) in this build:
// that SDK is not served here. It keeps the collection flag and user properties and logs events
// and screens instead of sending them.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {

    private static final String TAG = "FA";

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;
    private final Map<String, String> userProperties = new HashMap<String, String>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "setAnalyticsCollectionEnabled: " + enabled);
    }

    public void setUserProperty(String name, String value) {
        // A null value is stored here, while the real SDK removes the property.
        userProperties.put(name, value);
        Log.i(TAG, "setUserProperty: " + name + " = " + value);
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            // Events are only logged here; the real SDK queues them for upload.
            Log.i(TAG, "logEvent: " + name + " " + params + " user properties " + userProperties);
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) {
            Log.i(TAG, "setCurrentScreen: " + screenName + " (" + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()) + ")");
        }
    }
}
