/*
 * Thin wrappers over android.util.Log with one fixed tag; String.valueOf turns a null message into
 * the text "null" instead of failing.
 */
package com.jalreza.common;

/**
 * The SDK's log, under the tag "Bellevio".
 */
public final class Log {
    private static final String TAG = "Bellevio";

    private Log() {
    }

    public static void d(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    /**
     * Logs the throwable's message along with its stack trace; the throwable itself must be
     * non-null.
     */
    public static void e(Throwable e) {
        android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
