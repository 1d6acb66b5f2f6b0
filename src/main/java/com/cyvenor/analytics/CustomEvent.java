/*
 * Serializes a custom event as a "custom" object with a category, a name and an integer value.
 * Null strings become empty ones, so all three keys are always present.
 */
package com.cyvenor.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customイベントの場合に使用するクラスです。
 */
final class CustomEvent extends Event {

    private final static String KEY_CUSTOM = "custom";

    private final static String KEY_CATEGORY = "category";
    private final static String KEY_NAME = "name";
    private final static String KEY_VALUE = "value";

    private String category;
    private String name;
    private int value;

    protected CustomEvent(String category, String name, int value) {
        super(EventType.CUSTOM);
        this.category = category == null ? "" : category;
        this.name = name == null ? "" : name;
        this.value = value;
    }

    @Override
    protected void appendTo(JSONObject jsonObj) throws JSONException {
        // For example ("shop", "buy", 3) gives
        // {"custom":{"category":"shop","name":"buy","value":3}}; a value of 0 is still written.
        JSONObject customObj = new JSONObject();
        customObj.put(KEY_CATEGORY, category);
        customObj.put(KEY_NAME, name);
        customObj.put(KEY_VALUE, value);
        jsonObj.put(KEY_CUSTOM, customObj);
    }

}
