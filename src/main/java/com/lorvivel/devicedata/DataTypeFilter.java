package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote filter ("collector black list"), stored as JSON, e.g.
 * {"enabled": true, "collector_black_list": ["idles"], "sync_black_list": ["ScheduledSync"],
 * "max_secondary_sync": 28800000}. None stored: everything allowed. StateFeatureFilter is its
 * second name.
 */
public class DataTypeFilter {

    public Context context;
    public String tag = "DataTypeFilter";
    private final JSONObject json;

    public DataTypeFilter(String filterConfig, Context context) {
        this.context = context;
        JSONObject parsed = new JSONObject();
        if (filterConfig != null && !filterConfig.isEmpty()) {
            try {
                parsed = new JSONObject(filterConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        json = parsed;
    }

    /** Whether the filter as a whole lets collection and sync run. */
    public boolean isEnabled() {
        return json.optBoolean("enabled", true);
    }

    /** False for a name on the collector black list. */
    public boolean isEnabled(String key) {
        return !contains(json.optJSONArray("collector_black_list"), key);
    }

    public boolean isAllowed(String key) {
        return isEnabled(key);
    }

    public boolean isSyncAllowed(SyncSource source) {
        return source == null || !contains(json.optJSONArray("sync_black_list"), source.name());
    }

    /** A numeric setting of the filter, -1 when absent. */
    public long getConfigValue(String key) {
        return json.optLong(key, -1L);
    }

    private static boolean contains(JSONArray list, String name) {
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
