package com.altero.pugpig.net.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.PushMessage;

/**
 * Intent receiver for push notifications.
 */
public class KGUASDKIntentReceiver extends AirshipReceiver {

    /**
     * The "^d" action is preferred; "^u" is used only when "^d" is absent. Returns null if the
     * message has neither.
     */
    private String getDeepLink(@NonNull PushMessage message) {
        ActionValue deeplink = message.getActions().get("^d");
        if (deeplink == null) {
            deeplink = message.getActions().get("^u");
        }
        return (deeplink != null) ? deeplink.getString() : null;
    }

    /**
     * Always returns true, so the opened callbacks report the notification as handled.
     */
    private boolean handlePushOpened(@NonNull PushMessage message) {
        // process deep link embedded within remote notification
        String deeplink = getDeepLink(message);
        // The URI is opened even when null; what a null link maps to is left to PPDeepLinkUtils.
        Uri uri = PPDeepLinkUtils.deepLinkClickedUri(deeplink);
        PPLog.Log("KGUASDKIntentReceiver: push opened, acting on URL: %s", uri);
        openDeepLink(uri);
        return true;
    }

    private void handlePushReceive(@NonNull PushMessage message) {
        // process deep link embedded within remote notification
        String deeplink = getDeepLink(message);
        // Unlike the opened path, a received push opens a link only when this returns a non-null
        // URI.
        Uri uri = PPDeepLinkUtils.deepLinkReceivedUri(deeplink);
        if (uri != null) {
            PPLog.Log("KGUASDKIntentReceiver: push received, acting on URL: %s", uri);
            openDeepLink(uri);
        }
    }

    /**
     * Deep links are handed to AppService as queued work rather than started straight from the
     * receiver.
     */
    private void openDeepLink(Uri uri) {
        Context context = Application.context();

        Intent deeplinkIntent = new Intent(context, AppService.class);
        deeplinkIntent.setData(uri);
        AppService.enqueueWork(context, deeplinkIntent);
    }


    @Override
    protected void onChannelCreated(@NonNull Context context, @NonNull String channelId) {
        PPLog.Log("KGUASDKIntentReceiver: Channel created. Channel Id: %s", channelId);
    }


    @Override
    protected void onChannelRegistrationFailed(@NonNull Context context) {
        PPLog.Log("KGUASDKIntentReceiver: Channel registration failed.");
    }

    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean posted) {
        PPLog.Log("KGUASDKIntentReceiver: Received push message. Alert: %s. Posted notification: %s", message.getAlert(), posted);

        handlePushReceive(message);
    }


    /**
     * Called when a notification is removed from the notification center.
     *
     * @param context           The application context.
     * @param notificationInfo  The notification info
     */
    @Override
    protected void onNotificationDismissed(@NonNull Context context, @NonNull AirshipReceiver.NotificationInfo notificationInfo) {

        PPLog.Log("KGUASDKIntentReceiver: Notification dismissed. Alert: %s. Notification ID: %s",
                notificationInfo.getMessage() != null ? notificationInfo.getMessage().getAlert() : "(null)", notificationInfo.getNotificationId());
    }

    /**
     * Called when a notification is opened; opens the deep link carried by the message.
     *
     * @param context                   The application context.
     * @param notificationInfo  The notification info
     *
     * @return always {@code true}.
     */
    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull AirshipReceiver.NotificationInfo notificationInfo) {

        PPLog.Log("KGUASDKIntentReceiver: Notification opened. Alert: %s. NotificationId: %s",
                notificationInfo.getMessage() != null ? notificationInfo.getMessage().getAlert() : "(null)", notificationInfo.getNotificationId());

        // getMessage() may be null, as the log line allows, but handlePushOpened expects a
        // non-null message.
        return handlePushOpened(notificationInfo.getMessage());
    }

    /**
     * Called when a notification action button is opened; opens the deep link carried by the message.
     *
     * @param context                   The application context.
     * @param notificationInfo          The notification info
     * @param actionButtonInfo          the action button info
     *
     * @return always {@code true}.
     */
    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull AirshipReceiver.NotificationInfo notificationInfo, @NonNull AirshipReceiver.ActionButtonInfo actionButtonInfo) {

        PPLog.Log("KGUASDKIntentReceiver: Notification action button opened. Button ID: %s. NotificationId: %s",
                actionButtonInfo.getButtonId(), notificationInfo.getNotificationId());

        // Button presses take the same deep link as a plain open; the button ID is only logged.
        return handlePushOpened(notificationInfo.getMessage());
    }

}
