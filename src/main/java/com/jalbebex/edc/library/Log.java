package com.jalbebex.edc.library;

/**
 * Log calls of the library, handed on to the platform log.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
