package com.lorvivel.devicedata;

import android.content.Context;

import org.json.JSONArray;

/**
 * Answers the remote configuration's questions: the kill switch and the collector black list.
 */
public class DataCollectionConfig {

    private final Config config;
    private final Context context;

    public DataCollectionConfig(Config config, Context context) {
        this.config = config != null ? config : new Config(null);
        this.context = context;
    }

    /** The remote kill switch; on when the config does not say. */
    public boolean isEnabled() {
        return config.json.optBoolean("enabled", true);
    }

    public boolean isFeatureAllowed(String feature) {
        return !isBlackListed(feature);
    }

    public boolean isCollectorAllowed(String collector) {
        return !isBlackListed(collector);
    }

    private boolean isBlackListed(String name) {
        JSONArray list = config.json.optJSONArray("collector_black_list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                if (list.optString(i).equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
