/*
 * Sends analytics events to the server one by one on a single background thread. For each event it
 * loads the settings again through AppConfig (sdk type 2) to find the analytics URL, then posts
 * {"events":[event]} as JSON; failures are only logged.
 */
package com.cyvenor.analytics;

import com.cyvenor.common.AppConfig;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.HttpRequester;
import com.cyvenor.common.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts events, one at a time on its own thread, to the analytics URL of the SDK's settings.
 */
public final class AnalyticsManager {
    private static final String ANALYTICS_KEY = "analytics";
    private static final String APP_KEY_PLACEHOLDER = "{app_key}";
    /**
     * Created lazily, under the class lock, by getInstance().
     */
    private static AnalyticsManager instance;

    /**
     * A single thread keeps the events in the order send() was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final HttpRequester requester = new HttpRequester();

    static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    void send(final Event event) {
        // Checked on the caller's thread; without an app key the event is dropped, not queued.
        if (Cyvenor.getApplicationId() == null) {
            Logger.warn("You must call Cyvenor.initialize() before to use Analytics.");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = new AppConfig(requester, 2).getString(ANALYTICS_KEY);
                    // A missing or empty analytics key ends this event without posting.
                    if (url == null || url.length() == 0) {
                        Logger.warn("No analytics URL in the settings");
                        return;
                    }
                    JSONObject body = new JSONObject();
                    body.put("events", new JSONArray().put(event.toJSON()));
                    // For a URL ".../{app_key}/events" and app key k1 the post goes to
                    // ".../k1/events".
                    HttpRequester.HttpResponse response = requester.post(url.replace(APP_KEY_PLACEHOLDER, Cyvenor.getApplicationId()),
                            body.toString(), "application/json");
                    Logger.debug(AnalyticsManager.class.toString(), "Event sent: " + response.statusCode);
                } catch (Exception e) {
                    // Any failure, a NetworkException or a JSON error included, reaches only the
                    // debug log; the event is not retried.
                    Logger.debug(AnalyticsManager.class.toString(), "Failed to send the event", e);
                }
            }
        });
    }
}
