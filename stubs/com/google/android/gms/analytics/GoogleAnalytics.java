// Stand-in for the Google Analytics SDK (com.google.android.gms:play-services-analytics) in this
// build: that SDK is not served here. It keeps what it is given and logs the hits it would send.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GAv4";

    private static GoogleAnalytics instance;

    private int localDispatchPeriod = -1;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Log.i(TAG, "newTracker: " + trackingId);
        return new Tracker(this, trackingId);
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        // The period is only stored here and nothing is dispatched, unlike the real SDK, which
        // sends queued hits on this period.
        localDispatchPeriod = dispatchPeriodInSeconds;
        Log.i(TAG, "setLocalDispatchPeriod: " + dispatchPeriodInSeconds);
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
        Log.i(TAG, "setAppOptOut: " + optOut);
    }

    boolean isAppOptOut() {
        return appOptOut;
    }
}
