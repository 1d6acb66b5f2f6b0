/*
 * Reads Google's advertising id through reflection, so the SDK builds and runs without the Play
 * services library.
 */
package com.cyvenor.common;

import android.content.Context;

/**
 * Google's advertising id, read through Play services when the device has them; without them the
 * id is null and limit-ad-tracking false, so callers fall back to android_id.
 */
public final class AdvertisingIdHandler {
    /**
     * One instance per process, bound to the first context passed in; later contexts are ignored.
     */
    private static AdvertisingIdHandler instance;

    private final Context context;

    private AdvertisingIdHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdvertisingIdHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertisingIdHandler(context);
        }
        return instance;
    }

    private Object getInfo() {
        try {
            // Each call does a fresh lookup, so getAdvertisingId() and isLimitAdTrackingEnabled()
            // query Play services separately.
            return Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            Logger.warn("Failed to get Google Advertising Id - message:" + e.getMessage());
            return null;
        }
    }

    public String getAdvertisingId() {
        Object info = getInfo();
        try {
            // Any reflection failure gives null rather than an exception.
            return info == null ? null : (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isLimitAdTrackingEnabled() {
        Object info = getInfo();
        try {
            // A null Boolean fails the unboxing and lands in the catch, giving false.
            return info != null && (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
        } catch (Exception e) {
            return false;
        }
    }
}
