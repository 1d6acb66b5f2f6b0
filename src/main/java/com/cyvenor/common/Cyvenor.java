package com.cyvenor.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cyvenor.ads.AdSpot;

/**
 * The SDK's start: the app calls initialize() once with its app key before using AdSpot.
 */
public final class Cyvenor {
    /** The manifest meta-data that names the SDK's server. */
    private static final String SERVER_URL_KEY = "com.cyvenor.SERVER_URL";

    private static String applicationId;
    private static String serverUrl;

    private Cyvenor() {
    }

    public static synchronized void initialize(Context context, String appKey) {
        applicationId = appKey;
        serverUrl = readServerUrl(context);
        AdSpot.initialize(context.getApplicationContext());
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /** The server that the app's manifest names, once initialize() has run. */
    public static String getServerUrl() {
        return serverUrl;
    }

    static String readServerUrl(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(SERVER_URL_KEY);
        } catch (Exception e) {
            Logger.warn("No " + SERVER_URL_KEY + " in the manifest");
            return null;
        }
    }
}
