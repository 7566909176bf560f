// Stand-in for the Crashlytics SDK (com.crashlytics.sdk.android:crashlytics-core) in this build:
// that SDK is not served here. Once started it records an uncaught exception in the app's
// preferences (then passes it on), and on the next start tells the listener that the previous run
// crashed.
package com.crashlytics.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class CrashlyticsCore {

    private static final String PREFERENCES = "com.crashlytics.android.core.CrashlyticsCore";
    private static final String CRASHED_KEY = "crashed";

    private final CrashlyticsListener listener;

    private CrashlyticsCore(CrashlyticsListener listener) {
        this.listener = listener;
    }

    public static class Builder {
        private CrashlyticsListener listener;

        public Builder listener(CrashlyticsListener listener) {
            this.listener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(listener);
        }
    }

    public void start(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(CRASHED_KEY, false)) {
            preferences.edit().remove(CRASHED_KEY).commit();
            if (listener != null) {
                listener.crashlyticsDidDetectCrashDuringPreviousExecution();
            }
        }

        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("CrashlyticsCore", "Crash recorded on thread " + thread.getName(), throwable);
                // Only a flag is stored in this stub, unlike Crashlytics, which writes a crash
                // report for upload on a later start.
                preferences.edit().putBoolean(CRASHED_KEY, true).commit();
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
