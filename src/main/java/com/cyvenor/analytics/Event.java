package com.cyvenor.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: its type and time, and the part that each kind appends.
 */
abstract class Event {
    private final EventType type;
    private final long time;

    protected Event(EventType type) {
        this.type = type;
        this.time = System.currentTimeMillis() / 1000L;
    }

    protected abstract void appendTo(JSONObject jsonObj) throws JSONException;

    protected boolean isAttributes() {
        return false;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.getKey());
        json.put("time", time);
        appendTo(json);
        return json;
    }
}
