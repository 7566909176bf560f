/*
 * Names the current connection for analytics, reading the active network from the platform's
 * ConnectivityManager.
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

public class KGAnalyticsUtils {

    /**
     * The platform's name for the active connection type ("WIFI", "MOBILE", ...), or "None" when
     * the device is not connected.
     */
    public static String nameForConnection() {
        ConnectivityManager cm = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing service, no active network, and a network that is present but not connected
        // all report "None".
        if (info == null || !info.isConnected()) {
            return "None";
        }
        return info.getTypeName();
    }
}
