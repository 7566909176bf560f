// Stand-in for the Firebase SDK (com.google.firebase:firebase-common) in this build: that SDK is
// not served here. It keeps the default app created by initializeApp.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            // This call always succeeds here; the real call reads the Firebase options from
            // resources and returns null when none are found.
            defaultApp = new FirebaseApp(context);
            Log.i("FirebaseApp", "initializeApp: " + context);
        }
        return defaultApp;
    }
}
