/*
 * Writes reported locations into locations_log through DataCollectionUtils, turns cursor rows back
 * into sync JSON, and lets cleanup drop rows by age. One lazily created instance serves all
 * callers and keeps no state of its own.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.DateUtils;

import com.lorvivel.devicedata.DataCollectionUtils;
import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locations log: one row per reported location with where it came from.
 */
public class LocationsLoggingTableHandler extends BaseTableHandler {
    public static final String TABLE_NAME = "locations_log";

    /** Where a location came from; sent by ordinal, keep this order. */
    public enum LocationSource {
        /**
         * insertLocation stores the constant's name in the source column, not its ordinal, and
         * toJson sends that stored string as it is.
         */
        continuous,
        onDemand,
        otherApps
    }

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * still build only one instance.
     */
    private static LocationsLoggingTableHandler instance;

    public static synchronized LocationsLoggingTableHandler getInstance() {
        if (instance == null) {
            instance = new LocationsLoggingTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Priority getPriority() {
        // HIGH rather than HIGH_NEVER_ERASE, so cleanup is allowed to delete these rows.
        return Priority.HIGH;
    }

    @Override
    public void deleteOldRecords(Context context, int numDays) {
        // The int numDays is multiplied by a long constant, so the product is computed in long.
        // With numDays 7 the cutoff is now minus 604800000 ms, and every row timestamped at or
        // before it is deleted. With 0 the cutoff is now itself.
        long limit = System.currentTimeMillis() - numDays * DateUtils.DAY_IN_MILLIS;
        DataCollectionUtils.deleteRows(context, getTableName(), "timestamp <= ?", new String[]{String.valueOf(limit)});
    }

    /** Stores the location; the id of the new row, 0 when nothing was stored. */
    public long insertLocation(Context context, Location location, LocationSource source) {
        ContentValues values = new ContentValues();
        // This is the fix time taken from the Location, not the insert time, so age cleanup counts
        // from when the location was measured.
        values.put("timestamp", location.getTime());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        // Without accuracy the column holds SQL NULL, and toJson then leaves the key out.
        values.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : null);
        values.put("provider", location.getProvider());
        values.put("source", source.name());
        return DataCollectionUtils.insertRow(context, getTableName(), values);
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource dataSource) {
        JSONObject json = new JSONObject();
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a
            // column, and nothing here catches it.
            json.put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
            json.put("latitude", cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
            json.put("longitude", cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
            int accuracy = cursor.getColumnIndexOrThrow("accuracy");
            // A NULL accuracy leaves the key absent from the JSON; it is never sent as null.
            if (!cursor.isNull(accuracy)) {
                json.put("accuracy", cursor.getDouble(accuracy));
            }
            json.put("provider", cursor.getString(cursor.getColumnIndexOrThrow("provider")));
            json.put("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
            // syncSource is added only when the caller passes a source.
            if (dataSource != null) {
                json.put("syncSource", dataSource.name());
            }
        } catch (JSONException e) {
            // A JSONException only prints its trace, and the object is returned with whatever
            // fields were put before it.
            e.printStackTrace();
        }
        return json;
    }
}
