// Stand-in for the Google Analytics SDK (com.google.android.gms:play-services-analytics) in this
// build: that SDK is not served here. It reports an uncaught exception as an exception hit on the
// tracker, then passes it on to the original handler.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "exception");
        // The description is the thread name and the throwable's text, not the parsed exception
        // text that the real reporter sends.
        hit.put("&exd", thread.getName() + ": " + throwable);
        hit.put("&exf", "1");
        tracker.send(hit);
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
