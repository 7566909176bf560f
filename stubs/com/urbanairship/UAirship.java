// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. One airship per process, created at take off; it keeps the
// options and holds the push manager, named user and analytics.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {

    static final String TAG = "UALib";

    private static UAirship sharedAirship;
    private static Context applicationContext;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();
    private final Analytics analytics = new Analytics();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    static synchronized boolean isFlying() {
        return sharedAirship != null;
    }

    static synchronized void takeOff(Context context, AirshipConfigOptions options) {
        applicationContext = context;
        // A second takeOff replaces the airship here, while the real SDK ignores repeat calls and
        // keeps the first.
        sharedAirship = new UAirship(options);
        Log.i(TAG, "Airship taking off, in production: " + options.inProduction + ", app key: "
                + (options.inProduction ? options.productionAppKey : options.developmentAppKey) + ", FCM sender: " + options.fcmSenderId);
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Take off must be called before getApplicationContext()");
        }
        return applicationContext;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
