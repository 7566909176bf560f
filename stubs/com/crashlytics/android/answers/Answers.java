// Stand-in for the Answers SDK (com.crashlytics.sdk.android:answers) in this build: that SDK is
// not served here. It logs the events it is given instead of sending them.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static Answers instance;

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    /**
     * This stub only logs events to logcat under the tag Answers, unlike Answers, which sends them
     * to its backend.
     */
    private void log(AnswersEvent event) {
        Log.i("Answers", event.toString());
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logPurchase(PurchaseEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }
}
