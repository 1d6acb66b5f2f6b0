/*
 * Debug log under the tag "VeltaNex", which the tests read back.
 */
package com.veltanex.logger;

import android.util.Log;

public class SugarDebugLogger {
    private static final String TAG = "VeltaNex";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
