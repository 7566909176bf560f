// Stand-in for the Fabric SDK (io.fabric.sdk.android) in this build: that SDK is not served here.
// A kit is started by Fabric.with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /**
     * Fabric's Kit runs doInBackground instead.
     */
    protected abstract void start(Context context);
}
