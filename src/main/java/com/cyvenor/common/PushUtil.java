package com.cyvenor.common;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's pushes carry their payload, a JSON object, in the "com.cyvenor.analytics" extra.
 */
public final class PushUtil {
    private static final String PAYLOAD_KEY = "com.cyvenor.analytics";
    private static final String SOUND_KEY = "sound";
    private static final String READ_KEY = "read";
    private static final String APP_KEY_PLACEHOLDER = "{app_key}";

    private PushUtil() {
    }

    public static boolean isCyvenorMessage(Intent intent) {
        return getPayload(intent) != null;
    }

    /** The payload, or null when the intent has none that parses. */
    public static JSONObject getPayload(Intent intent) {
        String payload = intent.getStringExtra(PAYLOAD_KEY);
        if (payload == null) {
            return null;
        }
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            Logger.warn("Malformed push payload: " + payload);
            return null;
        }
    }

    /** The push asks for the default sound ("1" or "true"). */
    public static boolean hasSound(Intent intent) {
        String sound = intent.getStringExtra(SOUND_KEY);
        return "1".equals(sound) || Boolean.parseBoolean(sound);
    }

    /**
     * Tells the SDK's server, on a thread of its own, that this push was read.
     */
    public static void handleRead(final JSONObject payload) {
        if (Cyvenor.getApplicationId() == null) {
            Logger.warn("You must call Cyvenor.initialize() before to handle reads.");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                HttpRequester requester = new HttpRequester();
                String url = new AppConfig(requester, 2).getString(READ_KEY);
                if (url == null || url.length() == 0) {
                    Logger.warn("No read URL in the settings");
                    return;
                }
                try {
                    JSONObject body = new JSONObject();
                    body.put("id", payload.opt("id"));
                    body.put("read_time", System.currentTimeMillis() / 1000L);
                    requester.post(url.replace(APP_KEY_PLACEHOLDER, Cyvenor.getApplicationId()), body.toString(), "application/json");
                } catch (Exception e) {
                    Logger.debug(PushUtil.class.toString(), "Failed to send the read", e);
                }
            }
        }.start();
    }
}
