/*
 * Reports whether the active network is connected, and passes the system's connectivity broadcasts
 * on to registered observers by calling a named no-argument method on each. Observers are held
 * weakly in a list that stays index-aligned with a list of method names, and both lists are
 * guarded by the observers lock. The first addObserver call registers a single broadcast receiver.
 * Each broadcast then runs notifyObservers, which drops collected observers and invokes the rest
 * through Dispatch.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Answers whether a network connection is up, and calls observers' no-argument methods (by name,
 * on the main thread) whenever connectivity changes.
 */
public class NetworkReachability {
    private static final ArrayList<WeakReference<Object>> observers = new ArrayList<WeakReference<Object>>();
    /**
     * Entry i names the method for observer i, so every add or remove must change both lists at
     * the same index.
     */
    private static final ArrayList<String> methodNames = new ArrayList<String>();
    private static BroadcastReceiver receiver;

    public static boolean isNetworkReachable() {
        ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing service or no active network both count as unreachable.
        return info != null && info.isConnected();
    }

    public static void addObserver(Object observer, String methodName) {
        synchronized (observers) {
            observers.add(new WeakReference<Object>(observer));
            methodNames.add(methodName);
        }

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    notifyObservers();
                }
            };
            Application.context().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void removeObserver(Object observer) {
        synchronized (observers) {
            // Walks backwards so that removing entry i leaves lower indexes unchanged, and removes
            // every registration of the same object, compared by identity.
            for (int i = observers.size() - 1; i >= 0; i--) {
                if (observers.get(i).get() == observer) {
                    observers.remove(i);
                    methodNames.remove(i);
                }
            }
        }
    }

    private static void notifyObservers() {
        ArrayList<Object> targets = new ArrayList<Object>();
        ArrayList<String> names = new ArrayList<String>();
        synchronized (observers) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                Object observer = observers.get(i).get();
                if (observer == null) {
                    observers.remove(i);
                    methodNames.remove(i);
                } else {
                    // Inserting at the front while walking backwards keeps registration order:
                    // observers A then B give targets [A, B].
                    targets.add(0, observer);
                    names.add(0, methodNames.get(i));
                }
            }
        }
        // Invokes outside the lock on snapshot copies, so an observer may add or remove observers
        // without altering the lists being walked.
        for (int i = 0; i < targets.size(); i++) {
            Method method = Dispatch.method(targets.get(i).getClass(), names.get(i), null, true);
            Dispatch.invokeMethod(method, targets.get(i));
        }
    }
}
