/*
 * Defines key-value observing for objects that announce changes to their own properties; an
 * implementation can hand all four calls to an ObservationManager built for itself. addObserver
 * records who watches which key. willChangeValueForKey saves the old value for observers that
 * asked for it. didChangeValueForKey builds a change Dictionary and calls each observer's
 * observeValueForKeyPath. Owners must call willChangeValueForKey before altering the value and
 * didChangeValueForKey after it, or "old" reports null.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Key-value observing. An observer is any object with a method
 * observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context); it is
 * called by reflection after each didChangeValueForKey for a key it observes.
 */
public interface Observable {

    void addObserver(Object observer, String keyPath, int options, Object context);

    void removeObserver(Object observer, String keyPath);

    void willChangeValueForKey(String key);

    void didChangeValueForKey(String key);

    /**
     * Keeps the observers of one owner. Values are read from the owner through a method named as
     * the key (or isKey, getKey), else a field of that name.
     */
    class ObservationManager {

        /** Option bit: the change dictionary carries the new value under "new". */
        private static final int OptionNew = 1;
        /** Option bit: the change dictionary carries the value before the change under "old". */
        private static final int OptionOld = 2;

        private static class Observation {
            final Object observer;
            final String keyPath;
            /**
             * A bit set of OptionNew and OptionOld: 3 asks for both values, 0 for a bare notice.
             */
            final int options;
            final Object context;
            /**
             * Set by willChangeValueForKey and cleared once didChangeValueForKey reports it, so
             * each old value is delivered once.
             */
            Object oldValue;

            Observation(Object observer, String keyPath, int options, Object context) {
                this.observer = observer;
                this.keyPath = keyPath;
                this.options = options;
                this.context = context;
            }
        }

        /**
         * Passed to observers as the object argument, and the object valueForKey reads from.
         */
        private final Object owner;
        private final ArrayList<Observation> observations = new ArrayList<>();

        public ObservationManager(Object owner) {
            this.owner = owner;
        }

        public void addObserver(Object observer, String keyPath, int options, Object context) {
            synchronized (observations) {
                // Duplicates are allowed and each is notified. The context is stored as given and
                // handed back unchanged.
                observations.add(new Observation(observer, keyPath, options, context));
            }
        }

        public void removeObserver(Object observer, String keyPath) {
            synchronized (observations) {
                for (int i = observations.size() - 1; i >= 0; i--) {
                    Observation observation = observations.get(i);
                    // The observer is matched by identity. Every observation of that key path is
                    // removed, whatever its context.
                    if (observation.observer == observer && observation.keyPath.equals(keyPath)) {
                        observations.remove(i);
                    }
                }
            }
        }

        public void willChangeValueForKey(String key) {
            for (Observation observation : observationsForKey(key)) {
                if ((observation.options & OptionOld) != 0) {
                    // The value is read once for each observation that wants the old value.
                    observation.oldValue = valueForKey(key);
                }
            }
        }

        public void didChangeValueForKey(String key) {
            for (Observation observation : observationsForKey(key)) {
                // Each observer gets a fresh Dictionary, so one observer changing it cannot affect
                // the next. With options 3 and a value going from 5 to 7, the change is {old=5,
                // new=7}.
                Dictionary change = new Dictionary();
                if ((observation.options & OptionOld) != 0) {
                    change.setObject(observation.oldValue, "old");
                    observation.oldValue = null;
                }
                if ((observation.options & OptionNew) != 0) {
                    change.setObject(valueForKey(key), "new");
                }
                Method method = Dispatch.method(observation.observer.getClass(), "observeValueForKeyPath",
                        String.class, Object.class, Dictionary.class, Object.class);
                // The owner is passed as the object and the key as the keyPath. The method is
                // looked up by its four parameter types on every notification.
                Dispatch.invokeMethod(method, observation.observer, key, owner, change, observation.context);
            }
        }

        /**
         * A copy, so observers may add or remove observations while being told of a change.
         */
        private ArrayList<Observation> observationsForKey(String key) {
            ArrayList<Observation> result = new ArrayList<>();
            synchronized (observations) {
                for (Observation observation : observations) {
                    // Key paths are compared whole and dotted paths are not walked, so "a.b"
                    // matches only a change reported for "a.b".
                    if (observation.keyPath.equals(key)) {
                        result.add(observation);
                    }
                }
            }
            return result;
        }

        private Object valueForKey(String key) {
            // The key must not be empty, since charAt(0) throws on "". For "visible", the names
            // tried are visible, isVisible and getVisible.
            String capitalised = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (String name : new String[] { key, "is" + capitalised, "get" + capitalised }) {
                // Each name is searched up the whole class chain before the next name is tried, so
                // a superclass's visible() wins over a subclass's isVisible().
                for (Class cls = owner.getClass(); cls != null; cls = cls.getSuperclass()) {
                    try {
                        // Only methods without arguments match. setAccessible lets private getters
                        // be read.
                        Method getter = cls.getDeclaredMethod(name);
                        getter.setAccessible(true);
                        return Dispatch.invokeMethod(getter, owner);
                    } catch (NoSuchMethodException e) {
                        // look further up
                    }
                }
            }
            // Fields are the fallback when none of the three methods exists, again searched from
            // the nearest class up.
            for (Class cls = owner.getClass(); cls != null; cls = cls.getSuperclass()) {
                try {
                    Field field = cls.getDeclaredField(key);
                    field.setAccessible(true);
                    return field.get(owner);
                } catch (Exception e) {
                    // look further up
                }
            }
            // Finding nothing gives null, which looks the same as a null value.
            return null;
        }
    }
}
