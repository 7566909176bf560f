/*
 * Wraps a LinkedHashMap keyed by String to give a property-list style store. Values of any type go
 * in through setObject and its typed forms. boolForKey, floatForKey and integerForKey coerce
 * Numbers and Strings, and give false or 0 for anything else, including missing keys. The whole
 * dictionary can be saved to a file and loaded back with Java serialization.
 */
package com.altero.pugpig.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * String-keyed map in insertion order. Serializable, so dictionaries of serializable values can be
 * archived with writeToFile and read back with withContentsOfFile.
 */
public class Dictionary implements Serializable {

    /**
     * Checked when an archive is read. Changing it makes older archives fail to load, which
     * withContentsOfFile reports as null.
     */
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public static Dictionary withObject(Object value, String key) {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject(value, key);
        return dictionary;
    }

    /**
     * Takes (object, key) pairs, as in withObjectsAndKeys("a", "keyA", "b", "keyB").
     */
    public static Dictionary withObjectsAndKeys(Object... objectsAndKeys) {
        Dictionary dictionary = new Dictionary();
        // Walks the arguments in pairs, so a trailing object without a key is ignored: three
        // arguments store only the first pair. A key that is not a String throws
        // ClassCastException.
        for (int i = 0; i + 1 < objectsAndKeys.length; i += 2) {
            dictionary.setObject(objectsAndKeys[i], (String) objectsAndKeys[i + 1]);
        }
        return dictionary;
    }

    /**
     * Returns null when the file is missing or does not hold an archived Dictionary.
     */
    public static Dictionary withContentsOfFile(String path) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
            try {
                Object object = in.readObject();
                // A file holding any other serialized object also yields null. Every exception,
                // including ClassNotFoundException, becomes null.
                return object instanceof Dictionary ? (Dictionary) object : null;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean writeToFile(String path) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
            try {
                // Serializes the whole map. A value that is not Serializable makes this throw, so
                // the call logs the error and returns false.
                out.writeObject(this);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            PPLog.Log("Dictionary: could not write %s (%s)", path, e);
            return false;
        }
    }

    public void addEntriesFromDictionary(Dictionary other) {
        if (other != null) {
            // Values from other replace existing values with the same key, which keep their place
            // in iteration order. Keys new to this dictionary go after the existing ones.
            map.putAll(other.map);
        }
    }

    /**
     * A copy, so callers may remove keys while walking it.
     */
    public ArrayList<String> allKeys() {
        return new ArrayList<>(map.keySet());
    }

    public boolean boolForKey(String key) {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Numbers are truncated first, so 0.5 reads as false and 2 as true.
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            // Only "true" and "yes" (in any case) and "1" count as true; "2" and "on" read as
            // false.
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
        }
        return false;
    }

    public int count() {
        return map.size();
    }

    public float floatForKey(String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            // Strings are parsed by StringUtils; other types and missing keys give 0.
            return StringUtils.stringFloatValue((String) value);
        }
        return 0;
    }

    public int integerForKey(String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            // Fractions are truncated toward zero, so 2.9 gives 2.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            return StringUtils.stringIntegerValue((String) value);
        }
        return 0;
    }

    /**
     * The backing map itself: changes made through it change this dictionary.
     */
    public HashMap<String, Object> map() {
        return map;
    }

    public Object objectForKey(String key) {
        return map.get(key);
    }

    public void removeAllObjects() {
        map.clear();
    }

    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    public void removeObjectsForKeys(ArrayList keys) {
        // The list is raw: each element is used as a key as it is, so elements that are not
        // Strings match nothing.
        for (Object key : keys) {
            map.remove(key);
        }
    }

    public void setBool(boolean value, String key) {
        map.put(key, value);
    }

    public void setFloat(float value, String key) {
        // Stored as a Float, which floatForKey and integerForKey both read through Number.
        map.put(key, value);
    }

    public void setObject(Object value, String key) {
        // A null value is stored under its key. objectForKey then returns null, just as for a
        // missing key, but count includes the entry.
        map.put(key, value);
    }
}
