package com.altero.pugpig.util;

/**
 * Forwards log calls to PPLog.Log and creates instances by reflection.
 */
public class Helper {

    public static void Log(String format, Object... args) {
        PPLog.Log(format, args);
    }

    /**
     * Creates an instance through the class's no-argument constructor, which may be non-public.
     */
    public static Object constructClass(Class clazz) {
        try {
            java.lang.reflect.Constructor constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            // Any failure, such as a missing no-argument constructor or an exception thrown by it,
            // is rethrown unchecked with the class name.
            throw new RuntimeException("Cannot construct " + clazz.getName(), e);
        }
    }
}
