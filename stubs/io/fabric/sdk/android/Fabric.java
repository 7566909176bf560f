// Stand-in for the Fabric SDK (io.fabric.sdk.android) in this build: that SDK is not served here.
// It starts and keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class Fabric {

    private static final ArrayList<Kit> kits = new ArrayList<Kit>();

    /**
     * Starts kits synchronously; Fabric initializes kits in background.
     */
    public static synchronized void with(Context context, Kit... newKits) {
        for (Kit kit : newKits) {
            Log.i("Fabric", "with: " + kit.getClass().getName());
            kits.add(kit);
            kit.start(context);
        }
    }
}
