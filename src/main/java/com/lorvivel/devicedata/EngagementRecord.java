package com.lorvivel.devicedata;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for engagement records. Subclasses map the fields to database rows, cursors and JSON.
 */
public abstract class EngagementRecord {

    public long timestamp;
    public LorvivelEngagementType type;
    public int status;
    public String message;
    public String sdkVersion;
    public String appVersion;

    public abstract ContentValues toContentValues();

    public abstract int getRecordType();

    public abstract JSONObject toJson();

    public abstract void fromCursor(Cursor cursor);

    /** The row of the fields every record has. */
    protected ContentValues recordValues() {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("record_type", getRecordType());
        values.put("type", type.name());
        values.put("status", status);
        values.put("message", message);
        values.put("sdk_version", sdkVersion);
        values.put("app_version", appVersion);
        return values;
    }

    /** The JSON of the fields every record has. */
    protected JSONObject recordJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
            json.put("type", type.name());
            json.put("status", status);
            json.putOpt("message", message);
            json.putOpt("sdkVersion", sdkVersion);
            json.putOpt("appVersion", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** Reads the fields every record has from the cursor's current row. */
    protected void readRecord(Cursor cursor) {
        timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        type = LorvivelEngagementType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
        sdkVersion = cursor.getString(cursor.getColumnIndexOrThrow("sdk_version"));
        appVersion = cursor.getString(cursor.getColumnIndexOrThrow("app_version"));
    }
}
