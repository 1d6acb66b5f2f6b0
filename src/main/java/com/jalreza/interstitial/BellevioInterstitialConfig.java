/*
 * Parses one server config entry. The keys "class", "type" and "spots" are required, and so is the
 * int "spot" in each spot. An optional "params" object is flattened into a string map. A missing
 * required key throws JSONException out of the constructor.
 */
package com.jalreza.interstitial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One adapter's config from the server: its class name, its type ("instl" or "vrm") and the spots
 * it serves with their parameters.
 */
public class BellevioInterstitialConfig {
    private final String className;
    private final String type;
    private final List<BellevioInterstitialSpot> spots = new ArrayList<BellevioInterstitialSpot>();

    BellevioInterstitialConfig(JSONObject json) throws JSONException {
        className = json.getString("class");
        type = json.getString("type");
        JSONArray array = json.getJSONArray("spots");
        for (int i = 0; i < array.length(); i++) {
            JSONObject spot = array.getJSONObject(i);
            Map<String, String> parameters = new HashMap<String, String>();
            // A spot without params still gets an empty, non-null map.
            JSONObject params = spot.optJSONObject("params");
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    parameters.put(key, params.getString(key));
                }
            }
            spots.add(new BellevioInterstitialSpot(spot.getInt("spot"), new BellevioInterstitialParam(parameters)));
        }
    }

    public String getClassName() {
        return className;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<BellevioInterstitialSpot> getSpots() {
        return spots;
    }

    /**
     * A linear search that returns the first entry with that number, or null; a duplicate spot
     * number is shadowed by the earlier entry.
     */
    BellevioInterstitialSpot findSpot(int spot) {
        for (BellevioInterstitialSpot s : spots) {
            if (s.getSpot() == spot) {
                return s;
            }
        }
        return null;
    }
}
