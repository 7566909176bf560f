/*
 * Tracks whether the app is in front from activity lifecycle callbacks. A count of started
 * activities detects leaving and returning, and the first resume after that marks the app active
 * again; each change goes to the delegate and is posted as a notification. Static fields hold the
 * app context, preferences, delegate and a weak reference to the top activity, so code without a
 * context of its own can reach them. initialise must run before the accessors: assets and
 * orientation use the context without a null check. Custom URL schemes are kept in a map read by
 * one process-wide stream handler factory.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

/**
 * The application (named in the manifest). Keeps the app-wide context, preferences and top
 * activity, creates the {@link ApplicationDelegate} and drives it through launch, the activity
 * stack, and the app going to the background and coming back.
 */
public class Application extends android.app.Application {

    /**
     * Posted through NotificationCenter with this application as the object.
     */
    public static final String DidFinishLaunchingNotification = "ApplicationDidFinishLaunchingNotification";
    public static final String DidBecomeActiveNotification = "ApplicationDidBecomeActiveNotification";
    public static final String WillResignActiveNotification = "ApplicationWillResignActiveNotification";
    public static final String WillEnterForegroundNotification = "ApplicationWillEnterForegroundNotification";
    public static final String WillTerminateNotification = "ApplicationWillTerminateNotification";

    /**
     * Resolved by name through PPCustomClassHelper at launch, so the app must provide a class of
     * this name implementing ApplicationDelegate.
     */
    private static final String DELEGATE_CLASS_NAME = "com.altero.pugpig.products.AppDelegate";

    /**
     * The store UserDefaults reads and writes. Not final: it may be replaced (AppDelegate sets it
     * by reflection).
     */
    public static SharedPreferences preferences;

    /**
     * Set by initialise; null until then.
     */
    private static Context context;
    private static ApplicationDelegate delegate;
    /**
     * Weak, so the field never keeps a finished activity alive; it starts empty, so topActivity()
     * returns null before the first resume.
     */
    private static WeakReference<Activity> topActivity = new WeakReference<Activity>(null);
    /**
     * Scheme to handler class, guarded by its own lock because the factory reads it on whatever
     * thread opens a URL.
     */
    private static final HashMap<String, Class<? extends URLStreamHandler>> protocolHandlers = new HashMap<String, Class<? extends URLStreamHandler>>();
    /**
     * java.net.URL takes one factory per process, so it is installed once and later schemes are
     * only added to the map.
     */
    private static boolean protocolHandlerFactoryInstalled = false;

    private int startedActivityCount = 0;
    /**
     * active starts false, so the first resume reports didBecomeActive; inBackground starts false,
     * so the first start does not report willEnterForeground.
     */
    private boolean active = false;
    private boolean inBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the callbacks and the delegate exist, so the context and preferences are
        // ready for the delegate's init.
        initialise(this);

        // The callbacks use delegate, which is assigned further down; that is in time because no
        // activity is created before Application.onCreate returns.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                delegate.registerActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Only the first start after entering the background reports coming to the
                // foreground.
                if (startedActivityCount == 1 && inBackground) {
                    inBackground = false;
                    delegate.willEnterForeground();
                    NotificationCenter.postNotification(WillEnterForegroundNotification, Application.this);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Every resume replaces the top activity, so it follows whichever screen is in
                // front.
                topActivity = new WeakReference<Activity>(activity);
                // Moving between the app's screens resumes activities while active is still true,
                // so nothing is posted.
                if (!active) {
                    active = true;
                    delegate.didBecomeActive();
                    NotificationCenter.postNotification(DidBecomeActiveNotification, Application.this);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // Moving between the app's own activities starts the next one before stopping the
                // last, so the count reaches zero only when the whole app leaves the screen (or an
                // activity is being re-created for a configuration change).
                if (startedActivityCount == 0 && !activity.isChangingConfigurations()) {
                    // willResignActive always comes before didEnterBackground, and only if the app
                    // was active.
                    if (active) {
                        active = false;
                        delegate.willResignActive();
                        NotificationCenter.postNotification(WillResignActiveNotification, Application.this);
                    }
                    inBackground = true;
                    delegate.didEnterBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                delegate.unregisterActivity(activity);
                // Cleared only when the destroyed activity is the current top one, so destroying a
                // screen below keeps the front one.
                if (topActivity.get() == activity) {
                    topActivity = new WeakReference<Activity>(null);
                }
            }
        });

        // init and didFinishLaunching run once, in that order, before the launch notification is
        // posted.
        delegate = PPCustomClassHelper.instanceFromName(DELEGATE_CLASS_NAME, ApplicationDelegate.class);
        delegate.init();
        delegate.didFinishLaunching();
        NotificationCenter.postNotification(DidFinishLaunchingNotification, this);
    }

    @Override
    public void onTerminate() {
        NotificationCenter.postNotification(WillTerminateNotification, this);
        super.onTerminate();
    }

    /**
     * Sets up the app-wide context and preferences, and the URL schemes the content uses. Safe to
     * call more than once and before onCreate (e.g. from a push SDK's start hook); only the first
     * call for an application counts.
     */
    public static synchronized void initialise(Context applicationContext) {
        // The application context is kept when there is one, so the static field never holds a
        // passed activity.
        Context appContext = applicationContext.getApplicationContext() != null ? applicationContext.getApplicationContext() : applicationContext;
        // Repeated calls with the same context do nothing; a different context replaces the stored
        // one and registers the schemes again, which only overwrites their map entries.
        if (context != appContext) {
            context = appContext;
            // One private preferences file, shared through the static field by all code that uses
            // it.
            preferences = context.getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE);

            registerProtocolHandler("kgdoccache", PugpigURLCacheProtocol.Handler.class);
            PPAppUtils.registerProtocolHandler("pugpig");
        }
    }

    /**
     * For views shown in a layout editor, where no Application runs.
     */
    public static void initialiseInEditModeForView(View view) {
        initialise(view.getContext());
    }

    public static Context context() {
        return context;
    }

    public static ApplicationDelegate delegate() {
        return delegate;
    }

    /**
     * The most recently resumed activity while it exists; null when the app has no activity.
     */
    public static Activity topActivity() {
        return topActivity.get();
    }

    public static ViewController topViewController() {
        Activity activity = topActivity();
        return activity instanceof ViewController ? (ViewController) activity : null;
    }

    public static AssetManager assets() {
        return context.getAssets();
    }

    public static File filesDir() {
        // The only accessor here that returns null instead of failing when initialise has not run.
        return context != null ? context.getFilesDir() : null;
    }

    /**
     * The Configuration orientation: 1 portrait, 2 landscape.
     */
    public static int orientation() {
        return context.getResources().getConfiguration().orientation;
    }

    public static String versionName() {
        return PPAppUtils.versionName();
    }

    /**
     * Android has no status-bar network activity indicator, so there is nothing to show or hide.
     */
    public static void setNetworkActivityIndicatorVisible(boolean visible) {
    }

    /**
     * Makes java.net.URL accept the scheme, handled by a new instance of handlerClass.
     */
    public static void registerProtocolHandler(String scheme, Class<? extends URLStreamHandler> handlerClass) {
        synchronized (protocolHandlers) {
            // An existing scheme's handler class is replaced.
            protocolHandlers.put(scheme, handlerClass);

            if (!protocolHandlerFactoryInstalled) {
                // The flag is set before trying, so a failed install is not retried by later
                // calls.
                protocolHandlerFactoryInstalled = true;
                try {
                    URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                        @Override
                        public URLStreamHandler createURLStreamHandler(String protocol) {
                            Class<? extends URLStreamHandler> handler;
                            synchronized (protocolHandlers) {
                                handler = protocolHandlers.get(protocol);
                            }
                            try {
                                // newInstance needs a public no-argument constructor; if it fails,
                                // the scheme gets no handler and the failure is logged.
                                return handler != null ? handler.newInstance() : null;
                            } catch (Exception e) {
                                PPLog.Log("Application: cannot create a %s handler: %s", protocol, e.getLocalizedMessage());
                                return null;
                            }
                        }
                    });
                } catch (Error e) {
                    // The factory can be set once per process
                    PPLog.Log("Application: URL handlers already installed: %s", e.getLocalizedMessage());
                }
            }
        }
    }
}
