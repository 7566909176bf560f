// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. The factory keeps the icons it is given.
package com.urbanairship.push.notifications;

import android.content.Context;

/**
 * Only stores the icons; the SDK's factory also builds notifications.
 */
public class DefaultNotificationFactory {

    private final Context context;
    private int smallIconId;
    private int largeIcon;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }
}
