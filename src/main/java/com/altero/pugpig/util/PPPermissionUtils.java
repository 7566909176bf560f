package com.altero.pugpig.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;
import java.util.HashSet;

/**
 * PPPermissionUtils
 *
 * Handles the boilerplate for some of the nuances of dealing with runtime permissions.
 * Assigns permissions and then calls a handy response block.
 */
public class PPPermissionUtils {

    private static final int PP_PERMISSIONS_REQUEST = 10203;
    private static final HashMap<String, PermissionCallback> permissionRequests = new HashMap<String, PermissionCallback>();

    //Request a permission and pass in a callback to receive the response
    public static void addPermission(@NonNull String permissionName, PermissionCallback permissionCallback) {

        // Permissions are registered only on API 23 and up, where they are granted at runtime; on
        // older versions checkingPermissions asks for nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // One callback per permission name; registering the same name again replaces the
            // earlier callback.
            permissionRequests.put(permissionName, permissionCallback);
        }
    }

    //Run through some checks and add any among the permissions that haven't been accepted yet
    public static boolean checkingPermissions(Activity activity) {

        boolean needToAsk = false;

        HashSet<String> permissionsNeeded = new HashSet<String>();

        for (String permname : permissionRequests.keySet()) {

            int permResult = ActivityCompat.checkSelfPermission(activity, permname);

            if (permResult != PackageManager.PERMISSION_GRANTED) {

                permissionsNeeded.add(permname);
            }
        }

        if (!permissionsNeeded.isEmpty()) {

            needToAsk = true;

            // Only permissions not yet granted are requested, all in one request with a shared
            // code that permissionResult recognises.
            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PP_PERMISSIONS_REQUEST);
        }

        // True means a request was started and the answer will arrive through permissionResult.
        return needToAsk;
    }

    //We're expecting a callback registered for each permission type.
    public static boolean permissionResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean handled = false;

        switch (requestCode) {

            case PP_PERMISSIONS_REQUEST: {

                // Any result with this request code counts as handled, even when no callback is
                // registered for its permissions.
                handled = true;

                //Is there a callback registered for the permission granted?
                for (int i = 0; i < permissions.length; i++) {

                    String permission = permissions[i];
                    PermissionCallback permissionCallback = permissionRequests.get(permission);

                    if (permissionCallback != null) {

                        // grantResults[i] can potentially be PERMISSION_GRANTED or PERMISSION_DENIED
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                            permissionCallback.granted(permission);

                        } else {

                            permissionCallback.denied(permission);
                        }
                    }
                }

                break;
            }
        }

        return handled;
    }

    //Easy to set callbacks for each permission request anonymously
    public static class PermissionCallback {

        /**
         * Both methods do nothing by default, so callers override only the outcome they care
         * about.
         */
        public void granted(String permission) {

        }

        public void denied(String permission) {

        }
    }
}
