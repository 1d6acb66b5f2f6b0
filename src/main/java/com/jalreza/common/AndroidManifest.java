/*
 * Answers whether the app's own manifest declares an activity, by reading the package's activity
 * list from PackageManager; the answer is false when no activities are declared or the lookup
 * fails.
 */
package com.jalreza.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class AndroidManifest {
    private AndroidManifest() {
    }

    /**
     * True when the app's manifest declares the activity of that class name.
     */
    public static boolean hasActivities(Context context, String className) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo info : activities) {
                    // An exact match against the name PackageManager reports, so className must be
                    // non-null and written as the manifest resolves it.
                    if (className.equals(info.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
        }
        return false;
    }
}
