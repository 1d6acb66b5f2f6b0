/*
 * Kinds of analytics event, each with the string that Event.toJSON() writes under "type".
 */
package com.cyvenor.analytics;

enum EventType {
    ACTION("action"), ATTRIBUTES("attributes"), CUSTOM("custom");

    private final String key;

    EventType(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }
}
