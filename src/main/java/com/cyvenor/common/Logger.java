/*
 * Thin wrappers over android.util.Log that always log under the "Cyvenor" tag, with a caller's tag
 * turned into a prefix of the message. The short names d, w, e and log forward to debug, warn and
 * error.
 */
package com.cyvenor.common;

import android.util.Log;

/**
 * The SDK's log. A call without a tag logs under "Cyvenor"; a tag is usually the caller's class.
 */
public final class Logger {
    private static final String TAG = "Cyvenor";

    private Logger() {
    }

    public static void debug(String message) {
        // String.valueOf turns a null message into "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        // For example debug("Ads", "ok") logs "Ads: ok" under the Cyvenor tag.
        Log.d(TAG, tag + ": " + message);
    }

    public static void debug(String tag, String message, Throwable e) {
        Log.d(TAG, tag + ": " + message, e);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message, Throwable e) {
        debug(tag, message, e);
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(TAG, tag + ": " + message);
    }

    public static void w(String message) {
        warn(message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(TAG, tag + ": " + message);
    }

    public static void e(String message) {
        error(message);
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(TAG, tag + ": " + message, e);
    }

    /**
     * Writes to standard output, not to the Android log.
     */
    public static void print(String message) {
        System.out.println(TAG + ": " + message);
    }
}
