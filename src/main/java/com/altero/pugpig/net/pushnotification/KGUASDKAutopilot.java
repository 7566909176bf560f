/*
 * Configures the Airship push SDK for the app and completes its setup once the SDK is ready.
 * createAirshipConfigOptions reads the keys, secrets, production flag and FCM sender ID from the
 * push provider dictionary in the shared config, and builds the SDK options from them.
 * onAirshipReady then turns on user notifications, installs a notification factory with the app's
 * icons, and logs the device's push identity. The SDK calls the options method before the ready
 * callback, so the application is initialised in the options method first.
 */
package com.altero.pugpig.net.pushnotification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class KGUASDKAutopilot extends Autopilot {


    @Override
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context applicationContext) {

        // This must run before PPConfig is read below, because the push provider dictionary comes
        // from the application's shared config.
        Application.initialise(applicationContext);


        Dictionary pushProviderDictionary = PPConfig.sharedConfig().pushProviderDictionary();

        // Fall back to the older "Google API Project Number" key when "GCM API Project Number" is missing
        String senderId = (String) pushProviderDictionary.objectForKey("GCM API Project Number");
        if (senderId == null) {
            senderId = (String) pushProviderDictionary.objectForKey("Google API Project Number");
        }

        // A key missing from the dictionary passes null to its setter. The In Production flag
        // picks which key and secret pair the SDK uses. Development builds always log at debug
        // level, while production logging is verbose only in development mode and errors only
        // otherwise.
        return new AirshipConfigOptions.Builder()
                  .setDevelopmentAppKey((String) pushProviderDictionary.objectForKey("Development Key"))
                  .setDevelopmentAppSecret((String) pushProviderDictionary.objectForKey("Development Secret"))
                  .setProductionAppKey((String) pushProviderDictionary.objectForKey("Production Key"))
                  .setProductionAppSecret((String) pushProviderDictionary.objectForKey("Production Secret"))
                  .setInProduction(pushProviderDictionary.boolForKey("In Production"))
                  .setFcmSenderId(senderId)
                  .setNotificationIcon(PPAppUtils.applicationIcon())
                  .setDevelopmentLogLevel(Log.DEBUG)
                  .setProductionLogLevel(PPConfig.isDevelopmentMode() ? Log.VERBOSE : Log.ERROR)
                  .build();
    }


    @Override
    public void onAirshipReady(UAirship airship) {

        Context context = UAirship.getApplicationContext();

        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

        DefaultNotificationFactory factory = new DefaultNotificationFactory(context.getApplicationContext());
        // The small icon is looked up by name as the drawable notificationicon in the app's
        // package, and getIdentifier returns 0 when no such resource exists.
        factory.setSmallIconId(context.getResources().getIdentifier("notificationicon","drawable", context.getPackageName()));
        factory.setLargeIcon(PPTheme.getResourceID("ic_launcher", "mipmap"));

        UAirship.shared().getPushManager().setNotificationFactory(factory);

        PPLog.Log("KGUASDKAutopilot: userId: %s | registration token: %s | alias: %s | channelId: %s | tags: %s | meta: %s" ,
                  UAirship.shared().getNamedUser().getId(),
                  UAirship.shared().getPushManager().getRegistrationToken(),
                  UAirship.shared().getPushManager().getAlias(),
                  UAirship.shared().getPushManager().getChannelId(),
                  UAirship.shared().getPushManager().getTags(),
                  UAirship.shared().getPushManager().getLastReceivedMetadata());
    }

}
