package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

/**
 * Persistent settings in the application's shared preferences. Changes are seen at once by every
 * instance; synchronize() waits until they are on disk. Dictionaries are kept as JSON.
 */
public class UserDefaults {

    private SharedPreferences preferences() {
        return Application.preferences;
    }

    public boolean boolForKey(String key) {
        return preferences().getBoolean(key, false);
    }

    public Dictionary dictionaryForKey(String key) {
        return PPJSONSerialization.deserializeDictionary(preferences().getString(key, null));
    }

    public float floatForKey(String key) {
        return preferences().getFloat(key, 0);
    }

    public int integerForKey(String key) {
        return preferences().getInt(key, 0);
    }

    public boolean keyExists(String key) {
        return preferences().contains(key);
    }

    public long longForKey(String key) {
        return preferences().getLong(key, 0);
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public void setBool(boolean value, String key) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public void setFloat(float value, String key) {
        preferences().edit().putFloat(key, value).apply();
    }

    public void setInteger(int value, String key) {
        preferences().edit().putInt(key, value).apply();
    }

    public void setLong(long value, String key) {
        preferences().edit().putLong(key, value).apply();
    }

    /**
     * Takes a String or a Dictionary; null removes the key.
     */
    public void setObject(Object value, String key) {
        if (value == null) {
            remove(key);
        } else if (value instanceof Dictionary) {
            preferences().edit().putString(key, PPJSONSerialization.serialize(value)).apply();
        } else {
            preferences().edit().putString(key, (String) value).apply();
        }
    }

    public String stringForKey(String key) {
        return preferences().getString(key, null);
    }

    /**
     * An empty commit waits for the writes queued by the setters.
     */
    public void synchronize() {
        preferences().edit().commit();
    }
}
