/*
 * Builds the settings URL from Cyvenor's server and app key, fetches it once in the constructor
 * and merges the server's "settings" object over the defaults. Any failure is logged and leaves
 * only the defaults. The getters read the merged map and never go back to the server.
 */
package com.cyvenor.common;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's settings for the app key, loaded once from its server. When the server can't be
 * reached, the defaults keep the SDK working: no URLs, and the timings below.
 */
public class AppConfig {
    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();

    static {
        DEFAULTS.put("ads.notif.sleep", "60");
        DEFAULTS.put("ads.notif.validity", "604800");
        DEFAULTS.put("ads.api.retry", "60");
    }

    /**
     * Each instance starts from its own copy of the defaults, so server values never change
     * DEFAULTS.
     */
    private final Map<String, String> values = new HashMap<String, String>(DEFAULTS);

    /**
     * @param sdkType which of the SDK's parts asks (1: ads)
     */
    public AppConfig(HttpRequester requester, int sdkType) {
        // For app key k1, sdk type 2 and SDK 3.0.2 this gives
        // <server>/settings/k1.json?type=2&sdk=3.0.2.
        String url = Uri.parse(Cyvenor.getServerUrl() + "/settings/" + Cyvenor.getApplicationId() + ".json").buildUpon()
                .appendQueryParameter("type", String.valueOf(sdkType))
                .appendQueryParameter("sdk", Utils.getSdkVersion()).build().toString();
        try {
            HttpRequester.HttpResponse response = requester.get(url, "application/json");
            if (response.statusCode == 200 && response.json != null && response.json.has("settings")) {
                JSONObject settings = response.json.getJSONObject("settings");
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString() turns numbers into text, so 60 is stored as "60".
                    values.put(key, settings.getString(key));
                }
            } else {
                Logger.warn("Failed to load settings - code:" + response.statusCode + " " + response.message);
            }
        } catch (Exception e) {
            Logger.warn("Failed to load settings - message:" + e.getMessage());
        }
    }

    public String getString(String key) {
        return values.get(key);
    }

    public int getInt(String key) {
        // Values beyond the int range wrap when cast.
        return (int) getLong(key);
    }

    public long getLong(String key) {
        try {
            // A missing key (null) and non-numeric text both raise NumberFormatException and give
            // 0; "60" gives 60.
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
