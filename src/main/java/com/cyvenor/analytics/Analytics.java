package com.cyvenor.analytics;

import org.json.JSONObject;

/**
 * Records what the user did with the SDK's pushes.
 */
public final class Analytics {
    static final String NOTIFICATION_READ = "notification_read";

    private Analytics() {
    }

    /**
     * Records the read of a push as an action event whose value is the push's payload.
     */
    public static void handleNotificationRead(JSONObject payload) {
        AnalyticsManager.getInstance().send(new ActionEvent(NOTIFICATION_READ, payload == null ? null : payload.toString()));
    }
}
