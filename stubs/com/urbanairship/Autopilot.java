// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. automaticTakeOff builds the autopilot named by the manifest
// meta-data "com.urbanairship.autopilot", takes off with its options and reports ready.
package com.urbanairship;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class Autopilot {

    private static final String AUTOPILOT_META_DATA = "com.urbanairship.autopilot";

    public abstract AirshipConfigOptions createAirshipConfigOptions(Context applicationContext);

    public abstract void onAirshipReady(UAirship airship);

    public static synchronized void automaticTakeOff(Context context) {
        if (UAirship.isFlying()) {
            return;
        }
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        String className = null;
        try {
            ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                className = info.metaData.getString(AUTOPILOT_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(UAirship.TAG, "Autopilot: unable to read the application meta-data", e);
        }
        if (className == null) {
            Log.e(UAirship.TAG, "Autopilot: no " + AUTOPILOT_META_DATA + " meta-data, not taking off");
            return;
        }

        Autopilot autopilot;
        try {
            autopilot = (Autopilot) Class.forName(className).newInstance();
        } catch (Exception e) {
            Log.e(UAirship.TAG, "Autopilot: unable to create " + className, e);
            return;
        }

        // The options must not be null here, because takeOff reads them at once; the real SDK
        // loads airshipconfig.properties when given null.
        UAirship.takeOff(applicationContext, autopilot.createAirshipConfigOptions(applicationContext));
        autopilot.onAirshipReady(UAirship.shared());
    }
}
