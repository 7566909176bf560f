// Stand-in for the Crashlytics SDK (com.crashlytics.sdk.android:crashlytics-core) in this build:
// that SDK is not served here.
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
