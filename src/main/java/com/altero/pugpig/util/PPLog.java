package com.altero.pugpig.util;

public class PPLog {

    private static final String TAG = "PPLog";

    /**
     * With no arguments the message is logged as it is, so a '%' in it is not read as a format.
     */
    public static void Log(String format, Object... args) {
        String message = (args == null || args.length == 0) ? format : String.format(format, args);
        android.util.Log.i(TAG, message == null ? "null" : message);
    }
}
