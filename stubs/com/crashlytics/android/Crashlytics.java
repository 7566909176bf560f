// Stand-in for the Crashlytics SDK (com.crashlytics.sdk.android:crashlytics) in this build: that
// SDK is not served here. It keeps the keys it is given and hands crash detection to its core.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static Crashlytics instance;
    private static final Map<String, String> keys = new HashMap<String, String>();

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }

    /**
     * The kit started by Fabric.with.
     */
    public static Crashlytics getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return instance;
    }

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        // Keys are only kept in a map and logged to logcat in this stub, unlike Crashlytics, which
        // attaches them to crash reports.
        Log.i("Crashlytics", "setString: " + key + " = " + value);
    }

    /**
     * The version recorded in this stand-in's package, if any.
     */
    public String getVersion() {
        return Crashlytics.class.getPackage().getImplementationVersion();
    }

    @Override
    protected void start(Context context) {
        instance = this;
        core.start(context);
    }
}
