/*
 * Lower-case logging entry point that forwards unchanged to PPLog.Log.
 */
package com.altero.pugpig.util;

public class Log {

    public static void log(String format, Object... args) {
        PPLog.Log(format, args);
    }
}
