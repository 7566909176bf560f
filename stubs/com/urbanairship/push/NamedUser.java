// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. It keeps the named user id.
package com.urbanairship.push;

import android.util.Log;

public class NamedUser {

    private String id;

    public synchronized String getId() {
        return id;
    }

    public synchronized void setId(String namedUserId) {
        id = namedUserId;
    }

    public void forceUpdate() {
        // This only logs, and nothing is sent to Airship.
        Log.i("UALib", "NamedUser forceUpdate: " + getId());
    }
}
