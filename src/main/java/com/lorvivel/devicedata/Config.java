package com.lorvivel.devicedata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote configuration the server hands the SDK, e.g.
 * {"enabled": true, "collector_black_list": ["wifi", "engagements"]}. None stored: an empty object.
 */
public class Config {

    public final JSONObject json;

    public Config(String jsonText) {
        JSONObject parsed = new JSONObject();
        if (jsonText != null && !jsonText.isEmpty()) {
            try {
                parsed = new JSONObject(jsonText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        json = parsed;
    }
}
