// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. The receiver turns the SDK's broadcasts (channel updated, push
// received, notification opened or dismissed) into calls of its hooks; a push's data comes as a
// Bundle extra "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE". An open that no hook handles
// launches the app, as the SDK does.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.push.PushMessage;

public abstract class AirshipReceiver extends BroadcastReceiver {

    private static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    private static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    private static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    private static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    private static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    private static final String EXTRA_CHANNEL_CREATE_REQUEST = "com.urbanairship.push.EXTRA_CHANNEL_CREATE_REQUEST";
    private static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";
    private static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
    private static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    private static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Bundle pushBundle = intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE);
        PushMessage message = new PushMessage(pushBundle != null ? pushBundle : new Bundle());
        NotificationInfo notificationInfo = new NotificationInfo(message, intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));

        switch (action) {
            case ACTION_CHANNEL_UPDATED:
                String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
                if (intent.hasExtra(EXTRA_ERROR) || channelId == null) {
                    onChannelRegistrationFailed(context);
                } else if (intent.getBooleanExtra(EXTRA_CHANNEL_CREATE_REQUEST, false)) {
                    onChannelCreated(context, channelId);
                }
                break;
            case ACTION_PUSH_RECEIVED:
                onPushReceived(context, message, intent.hasExtra(EXTRA_NOTIFICATION_ID));
                break;
            case ACTION_NOTIFICATION_OPENED:
                boolean handled;
                if (intent.hasExtra(EXTRA_NOTIFICATION_BUTTON_ID)) {
                    handled = onNotificationOpened(context, notificationInfo, new ActionButtonInfo(intent.getStringExtra(EXTRA_NOTIFICATION_BUTTON_ID)));
                } else {
                    handled = onNotificationOpened(context, notificationInfo);
                }
                if (!handled) {
                    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launch);
                    }
                }
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotificationDismissed(context, notificationInfo);
                break;
            default:
                Log.i("UALib", "AirshipReceiver: ignoring " + action);
                break;
        }
    }

    /**
     * The hooks are abstract here, so every subclass must implement all six; in the real receiver
     * they have empty defaults, and the open hooks return false.
     */
    protected abstract void onChannelCreated(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, boolean notificationPosted);

    protected abstract void onNotificationDismissed(Context context, NotificationInfo notificationInfo);

    protected abstract boolean onNotificationOpened(Context context, NotificationInfo notificationInfo);

    protected abstract boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo);

    public static class NotificationInfo {
        private final PushMessage message;
        private final int notificationId;

        NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage() {
            return message;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    public static class ActionButtonInfo {
        private final String buttonId;

        ActionButtonInfo(String buttonId) {
            this.buttonId = buttonId;
        }

        public String getButtonId() {
            return buttonId;
        }
    }
}
