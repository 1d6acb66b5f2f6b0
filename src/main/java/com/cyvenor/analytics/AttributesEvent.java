/*
 * Wraps a caller-supplied JSONObject as an attributes event, writes it under the "attributes" key
 * and answers true to isAttributes.
 */
package com.cyvenor.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attributesイベントの場合に使用するクラスです。
 *
 */
final class AttributesEvent extends Event {

    private final static String KEY_ATTRIBUTES = "attributes";

    private JSONObject attributes;

    protected AttributesEvent(JSONObject attributes) {
        super(EventType.ATTRIBUTES);
        // Stored by reference; nothing here copies it.
        this.attributes = attributes;
    }

    @Override
    protected void appendTo(JSONObject jsonObj) throws JSONException {
        jsonObj.put(KEY_ATTRIBUTES, attributes);
    }

    @Override
    protected boolean isAttributes() {
        return true;
    }

}
