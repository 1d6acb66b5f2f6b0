package com.jalreza.interstitial;

import java.util.Map;

/**
 * One spot's parameters for an adapter, as the server gives them.
 */
public class BellevioInterstitialParam {
    final Map<String, String> parameters;

    BellevioInterstitialParam(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /** Null when the server gave no such parameter. */
    public String getParameter(String key) {
        return parameters.get(key);
    }
}
