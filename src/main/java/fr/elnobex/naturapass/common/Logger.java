package fr.elnobex.naturapass.common;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, so every log call of the app goes through one place.
 */
public class Logger {

    /**
     * Tag and message go to android.util.Log unchanged.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The throwable overloads let Log print the stack trace after the message.
     */
    public static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
