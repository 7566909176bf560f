// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. It keeps and logs the events it is given instead of uploading
// them.
package com.urbanairship.analytics;

import android.util.Log;

import java.util.ArrayList;

public class Analytics {

    private final ArrayList<CustomEvent> events = new ArrayList<CustomEvent>();

    public synchronized void addEvent(CustomEvent event) {
        events.add(event);
        // Events are kept and logged only; the real SDK uploads them.
        Log.i("UALib", "addEvent: " + event);
    }
}
