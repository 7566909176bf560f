/*
 * Keeps one process-wide list of registrations, each pairing an observer and a method name with
 * the notification name and sender it wants. postNotification copies the matching registrations
 * under the list's lock, then calls each one outside it, so handlers may add or remove observers
 * while being called. The list keeps each observer reachable until removeObserver drops it.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Posts named notifications to observers, synchronously on the posting thread. An observer names
 * a method (any access) taking no argument or one Notification; the no-argument one is preferred.
 */
public class NotificationCenter {

    private static class Registration {
        final Object observer;
        final String methodName;
        final String name;
        final Object object;

        Registration(Object observer, String methodName, String name, Object object) {
            this.observer = observer;
            this.methodName = methodName;
            this.name = name;
            this.object = object;
        }
    }

    private static final ArrayList<Registration> registrations = new ArrayList<>();

    /**
     * A null name observes every notification; a null object observes every sender.
     */
    public static void addObserver(Object observer, String methodName, String name, Object object) {
        synchronized (registrations) {
            // Duplicates are kept, so registering twice calls the method twice per post;
            // removeObserver drops all of them.
            registrations.add(new Registration(observer, methodName, name, object));
        }
    }

    /**
     * Null name or object match any.
     */
    public static void removeObserver(Object observer, String name, Object object) {
        synchronized (registrations) {
            // Walks backwards so that a removal does not shift the next entry past the index.
            // Observers are matched by identity.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.observer == observer && (name == null || name.equals(r.name)) && (object == null || object == r.object)) {
                    registrations.remove(i);
                }
            }
        }
    }

    public static void postNotification(String name, Object object) {
        postNotification(name, object, null);
    }

    public static void postNotification(String name, Object object, Dictionary userInfo) {
        Notification notification = new Notification(object, userInfo);
        ArrayList<Registration> matching = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                // The name is compared with equals and the sender by identity. A post with a null
                // name matches only registrations whose name is null.
                if ((r.name == null || r.name.equals(name)) && (r.object == null || r.object == object)) {
                    matching.add(r);
                }
            }
        }
        for (Registration r : matching) {
            // An observer removed by an earlier handler of this notification is not called.
            synchronized (registrations) {
                // Registration has no equals, so contains checks identity. An observer removed and
                // re-added during this post is skipped, because its new registration is not in the
                // snapshot.
                if (!registrations.contains(r)) {
                    continue;
                }
            }
            Method method = Dispatch.method(r.observer.getClass(), r.methodName, Notification.class, true);
            // The method found decides the call: one with no parameters gets no argument,
            // otherwise it gets the shared Notification instance.
            if (method.getParameterTypes().length == 0) {
                Dispatch.invokeMethod(method, r.observer);
            } else {
                Dispatch.invokeMethod(method, r.observer, notification);
            }
        }
    }
}
