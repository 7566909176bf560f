/*
 * Starts view controllers from anywhere in the app: it builds a launcher for a class, attaches
 * optional callbacks and starts its intent on top of the top activity, or from the application
 * context. It also reads facts of the installed package through PackageManager, posts
 * notifications on one low-importance channel, and sends the app back to its launcher when the
 * system restores it into a later screen. Everything goes through Application's static context, so
 * Application.initialise must have run first.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;

import com.altero.pugpig.util.PPDummyStreamHandler;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;

/**
 * Starting view controllers, and facts about the installed app.
 */
public class PPAppUtils {

    /**
     * One channel id for every notification; on Android 8 and later the channel, named after the
     * app, is created before each post.
     */
    private static final String NOTIFICATION_CHANNEL = "Editions";

    public static <T extends Activity> void startViewController(Class<T> viewControllerClass) {
        startViewController(viewControllerClass, null, null);
    }

    /**
     * onInit runs once the view controller is initialised, before its viewDidLoad.
     */
    public static <T extends Activity> void startViewController(Class<T> viewControllerClass, RunnableWith<? super T> onInit) {
        startViewController(viewControllerClass, onInit, null);
    }

    /**
     * onInit runs once the view controller is initialised, before its viewDidLoad; onViewDidLoad
     * runs after it.
     */
    public static <T extends Activity> void startViewController(Class<T> viewControllerClass, RunnableWith<? super T> onInit, RunnableWith<? super T> onViewDidLoad) {
        ViewLauncher launcher = ViewLauncher.launcherForClass(viewControllerClass);
        // A null callback is not attached; both are attached before the intent is built.
        if (onInit != null) {
            launcher.onInit((RunnableWith) onInit);
        }
        if (onViewDidLoad != null) {
            launcher.onViewDidLoad(onViewDidLoad);
        }

        addViewController(getViewControllerIntent(launcher));
    }

    /**
     * The intent starts a new task when started from a context that is not an activity.
     */
    public static Intent getViewControllerIntent(ViewLauncher launcher) {
        // Built from the application context; FLAG_ACTIVITY_NEW_TASK is added here in every case.
        Intent intent = launcher.intent(Application.context());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts the intent on top of the top activity, or from the application when there is none.
     */
    public static void addViewController(Intent intent) {
        Activity activity = Application.topActivity();
        // Starting from the top activity puts the new screen above it; the application context,
        // not being an activity, needs FLAG_ACTIVITY_NEW_TASK to start one at all.
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Application.context().startActivity(intent);
        }
    }

    /**
     * Drops the launchers of view controllers that were asked for but have not started.
     */
    public static void resetParcelableIntentExtra() {
        ViewLauncher.removePendingLaunchers();
    }

    /**
     * A string meta-data value of the application in the manifest, or null.
     */
    public static String getApplicationMetaData(String name) {
        try {
            Context context = Application.context();
            // Without GET_META_DATA, metaData stays null. Any value type comes back through
            // toString: an integer 5 returns "5", and a missing name returns null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(name);
                return value != null ? value.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            PPLog.Log("PPAppUtils: no application info: %s", e.getLocalizedMessage());
        }
        return null;
    }

    public static String versionName() {
        try {
            Context context = Application.context();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PPLog.Log("PPAppUtils: no package info: %s", e.getLocalizedMessage());
            return null;
        }
    }

    public static int applicationIcon() {
        // A resource id, 0 if the manifest sets no icon.
        return Application.context().getApplicationInfo().icon;
    }

    /**
     * True while the app shows the latest, not yet published, config bundle.
     */
    public static boolean isPreviewApplication() {
        return PPDynamicBundleManager.previewMode();
    }

    /**
     * After a crash the system restarts the process into the screen that was below the crashed
     * one, with none of the app's state: such a restored screen is closed and the app starts again
     * from its launcher.
     */
    public static void handleRestartingFromCrash() {
        ((android.app.Application) Application.context()).registerActivityLifecycleCallbacks(new FirstActivityCheck());
    }

    /**
     * Checks only the first activity created after registration, then removes itself.
     */
    private static class FirstActivityCheck implements android.app.Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Unregistered first, so every later activity is left alone whatever this check finds.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // A saved state means the activity is being restored, not freshly launched. If it is
            // not the launch activity, it is finished and the launcher started in its place. A
            // restored launch activity, or a package with no launch intent, changes nothing.
            if (savedInstanceState != null && launcher != null && !activity.getComponentName().equals(launcher.getComponent())) {
                PPLog.Log("PPAppUtils: restarted after a crash into %s, starting again", activity.getClass().getSimpleName());
                activity.finish();
                activity.startActivity(launcher);
            }
        }

        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /**
     * shortText is the collapsed line and longText the expanded one. Posting again with the same
     * notificationId replaces the earlier notification.
     */
    public static void showNotification(int notificationId, String title, String shortText, String longText, PendingIntent contentIntent) {
        Context context = Application.context();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 (O); creating an existing channel again does not
        // reset settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(applicationIcon())
                .setContentTitle(title)
                .setContentText(shortText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(longText))
                .setContentIntent(contentIntent);
        manager.notify(notificationId, builder.build());
    }

    /**
     * Makes java.net.URL accept the scheme; nothing is fetched through it.
     */
    public static void registerProtocolHandler(String scheme) {
        // Each call replaces any handler registered earlier for the scheme.
        Application.registerProtocolHandler(scheme, PPDummyStreamHandler.class);
    }
}
