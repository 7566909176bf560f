/*
 * Static helpers that filter string lists by prefix or suffix, fill a new array with fresh
 * instances of a class, and save or load a string list with Java object serialization. The loader
 * expects a file holding one serialized list, as the writer produces.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

public class ArrayUtils {

    /**
     * Keeps input order and duplicates and leaves the input unchanged; every element must be a
     * String. For example, prefix "img" keeps "img1.png" but drops "x_img".
     */
    public static ArrayList filteredArrayByPrefix(ArrayList strings, String prefix) {
        ArrayList filteredStrings = new ArrayList<>();
        for (String string : (ArrayList<String>) strings) {
            if (string.startsWith(prefix)) {
                filteredStrings.add(string);
            }
        }
        return filteredStrings;
    }

    /**
     * Works like the prefix filter but uses endsWith: suffix ".png" keeps "a.png" and drops
     * "a.png.tmp".
     */
    public static ArrayList filteredArrayBySuffix(ArrayList strings, String suffix) {
        ArrayList filteredStrings = new ArrayList<>();
        for (String string : (ArrayList<String>) strings) {
            if (string.endsWith(suffix)) {
                filteredStrings.add(string);
            }
        }
        return filteredStrings;
    }

    /**
     * Each slot gets its own object from clazz's declared no-argument constructor, even a private
     * one. A missing constructor or an abstract class ends in Error. A constructor exception is
     * rethrown unwrapped if unchecked, and otherwise wrapped in UndeclaredThrowableException. With
     * size zero the constructor is looked up but never called.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] newInstance(Class clazz, int size) {
        try {
            Constructor ctor = clazz.getDeclaredConstructor();
            // make the constructor accessible
            ctor.setAccessible(true);
            // The array's runtime element type is clazz, so the cast holds only when T is clazz.
            T[] array = (T[]) Array.newInstance(clazz, size);
            for (int i = 0; i < array.length; i++) {
                array[i] = (T) ctor.newInstance();
            }
            return array;
        } catch (NoSuchMethodException e) {
            throw new Error(e);
        } catch (InstantiationException e) {
            throw new Error(e);
        } catch (IllegalAccessException e) {
            throw new Error(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            else
                throw new UndeclaredThrowableException(cause);
        }
    }

    /**
     * Returns null if the file can't be opened or read, or if the stored object's class can't be
     * found. The elements are not checked against String.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> withContentsOfFile(String filename)
    {
        ArrayList<String> ret = null;
        try {
            File f = new File(filename);
            FileInputStream fis = new FileInputStream(f);
            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
            ret = (ArrayList<String>)is.readObject();
            is.close();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return ret;
    }

    /**
     * Overwrites the file through an 8 KB buffer; close flushes it, so true comes only after all
     * bytes are written. The NotSerializableException catch must precede the IOException one,
     * since it is a subclass.
     */
    public static boolean writeToFile(ArrayList<String> strings, String filename)
    {
        try {
            File f = new File(filename);
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f), 8192);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(strings);
            oos.close();
            return true;
        } catch (NotSerializableException e) {
            Log.log("ArrayList not serializable %s", filename);
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
