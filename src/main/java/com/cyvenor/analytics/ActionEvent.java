/*
 * Serializes an action event into an "action" object that holds a name and, only when the
 * two-argument constructor supplied one, a value string. Null names become empty strings.
 */
package com.cyvenor.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actionイベントの場合に使用するクラスです。
 */
final class ActionEvent extends Event {

    private final static String KEY_ACTION = "action";
    private final static String KEY_NAME = "name";
    private final static String KEY_VALUE = "value";

    private String actionName;
    private String actionValue;

    protected ActionEvent(String actionName) {
        super(EventType.ACTION);
        this.actionName = actionName == null ? "" : actionName;
    }

    protected ActionEvent(String actionName, String actionValue) {
        super(EventType.ACTION);
        this.actionName = actionName == null ? "" : actionName;
        // A null value becomes the string "{}" rather than staying null, so this constructor
        // always yields a "value" key. For example ("tap", null) gives
        // {"action":{"name":"tap","value":"{}"}}.
        this.actionValue = actionValue == null ? new JSONObject().toString() : actionValue;
    }

    @Override
    protected void appendTo(JSONObject jsonObj) throws JSONException {
        JSONObject actionObj = new JSONObject();
        actionObj.put(KEY_NAME, actionName);
        // This is null only after the one-argument constructor, and then the "value" key is left
        // out.
        if (actionValue != null) {
            actionObj.put(KEY_VALUE, actionValue);
        }
        jsonObj.put(KEY_ACTION, actionObj);
    }

}
