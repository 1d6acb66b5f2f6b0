/*
 * Small device helpers: the SDK version string, dp-to-pixel conversion, and two checks of whether
 * the user can see the app, one by screen and lock state and one by the process's importance.
 */
package com.cyvenor.common;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.util.TypedValue;

import java.util.List;

public final class Utils {
    private static final String SDK_VERSION = "3.0.2";

    private Utils() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static int dpToPixels(Context context, int dp) {
        // With density 2.0, 16 dp gives 32 pixels; fractions are cut off, so 15 dp at density 1.5
        // gives 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The screen is on and not behind the lock.
     */
    public static boolean isApplicationVisible(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // False when the screen is off or when the lock screen is showing.
        return power.isInteractive() && !keyguard.isKeyguardLocked();
    }

    /**
     * This app's process is the one in the foreground.
     */
    public static boolean isApplicationInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // Only the process named like the package is checked; another process of the
                    // app does not count.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // No process list, or no matching process, means not in the foreground.
        return false;
    }
}
