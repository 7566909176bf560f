/*
 * Carries a view controller's start-up arguments and callbacks across an activity launch. intent()
 * stores the launcher in a static map under a fresh random key and puts that key in the intent.
 * The started controller calls launcherForIntent, which removes and returns the entry, then
 * initViewController and later viewDidLoad. Each intent() call adds one entry, so a launcher whose
 * intent never starts a controller stays in the map until removePendingLaunchers empties it.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Describes a view controller to start: its class, the arguments for its initWith... method, and
 * callbacks run once it is initialised (onInit, before viewDidLoad) or loaded (after viewDidLoad).
 * Arguments and callbacks cannot travel in an intent, so they wait in a registry under a key that
 * the intent carries; the started view controller takes them out once.
 */
public class ViewLauncher {

    private static final String LAUNCHER_KEY_EXTRA = "com.altero.pugpig.app.ViewLauncher";
    /**
     * Shared by all launchers and threads; every read and write holds its lock.
     */
    private static final HashMap<String, ViewLauncher> pendingLaunchers = new HashMap<String, ViewLauncher>();

    private final Class viewControllerClass;
    private final Object[] initArgs;
    private final ArrayList<RunnableWith> onInitCallbacks = new ArrayList<RunnableWith>();
    private final ArrayList<RunnableWith> onViewDidLoadCallbacks = new ArrayList<RunnableWith>();

    private ViewLauncher(Class viewControllerClass, Object[] initArgs) {
        this.viewControllerClass = viewControllerClass;
        this.initArgs = initArgs;
    }

    /**
     * With initArgs, the view controller is initialised by its public initWith... method taking
     * those arguments (e.g. ImageViewController.initWithPagedDocControl(control, id)); without,
     * by init().
     */
    public static ViewLauncher launcherForClass(Class viewControllerClass, Object... initArgs) {
        // A lone null passed for the varargs arrives as a null array and counts as no arguments,
        // so init() is used.
        return new ViewLauncher(viewControllerClass, initArgs != null ? initArgs : new Object[0]);
    }

    public void onInit(RunnableWith<ViewController> callback) {
        onInitCallbacks.add(callback);
    }

    void onViewDidLoad(RunnableWith callback) {
        onViewDidLoadCallbacks.add(callback);
    }

    Intent intent(Context context) {
        // A new key is made per call, so the same launcher can be pending under several keys at
        // once.
        String key = UUID.randomUUID().toString();
        synchronized (pendingLaunchers) {
            pendingLaunchers.put(key, this);
        }

        Intent intent = new Intent(context, viewControllerClass);
        intent.putExtra(LAUNCHER_KEY_EXTRA, key);
        return intent;
    }

    /**
     * The launcher whose intent started the view controller, or null when it was started by a
     * plain intent or its launcher has already been taken or dropped.
     */
    static ViewLauncher launcherForIntent(Intent intent) {
        String key = intent != null ? intent.getStringExtra(LAUNCHER_KEY_EXTRA) : null;
        if (key == null) {
            return null;
        }

        synchronized (pendingLaunchers) {
            // The entry is removed rather than read, so each key yields the launcher once and any
            // later lookup with it gets null.
            return pendingLaunchers.remove(key);
        }
    }

    static void removePendingLaunchers() {
        synchronized (pendingLaunchers) {
            pendingLaunchers.clear();
        }
    }

    void initViewController(ViewController viewController) {
        // Only a non-empty argument list selects the reflective initWith... call. The callbacks
        // run after either path, and they are skipped when the init method throws.
        if (initArgs.length > 0) {
            invokeInitMethod(viewController);
        } else {
            viewController.init();
        }

        for (RunnableWith callback : onInitCallbacks) {
            callback.run(viewController);
        }
    }

    void viewDidLoad(ViewController viewController) {
        for (RunnableWith callback : onViewDidLoadCallbacks) {
            callback.run(viewController);
        }
    }

    private void invokeInitMethod(ViewController viewController) {
        for (Method method : viewController.getClass().getMethods()) {
            // The first public method in getMethods order, inherited ones included, whose name
            // starts with initWith and whose parameters accept the arguments is invoked. The array
            // is spread as the call's arguments.
            if (method.getName().startsWith("initWith") && argsMatch(method.getParameterTypes())) {
                try {
                    method.invoke(viewController, initArgs);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // An unchecked exception from the init method is rethrown unchanged; a checked
                    // one is wrapped.
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
                return;
            }
        }

        throw new IllegalStateException("ViewLauncher: no initWith... method of " + viewController.getClass().getName() + " takes " + initArgs.length + " such arguments");
    }

    private boolean argsMatch(Class[] parameterTypes) {
        if (parameterTypes.length != initArgs.length) {
            return false;
        }

        for (int i = 0; i < parameterTypes.length; i++) {
            // A primitive parameter never matches, even for a boxed argument, and a null argument
            // matches any object parameter. Example: arguments ("a", null) match (String, Object)
            // but not (String, int).
            if (parameterTypes[i].isPrimitive() || (initArgs[i] != null && !parameterTypes[i].isInstance(initArgs[i]))) {
                return false;
            }
        }

        return true;
    }
}
