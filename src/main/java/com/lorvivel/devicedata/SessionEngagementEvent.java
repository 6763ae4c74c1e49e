package com.lorvivel.devicedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.core.engagement.LorvivelEngagementType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engagement recorded when an app session starts or ends.
 */
public class SessionEngagementEvent extends EngagementRecord {

    public static final int RECORD_TYPE = 2;

    public String sdkVersion;
    public String appVersion;
    public boolean sessionStart;

    public SessionEngagementEvent(Context context, boolean sessionStart) {
        timestamp = LorvivelTimeStampUtil.getInstance().getTime(context);
        type = LorvivelEngagementType.SESSION;
        this.sessionStart = sessionStart;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("record_type", getRecordType());
        values.put("type", type.name());
        values.put("status", status);
        values.put("message", message);
        values.put("sdk_version", sdkVersion);
        values.put("app_version", appVersion);
        values.put("session_start", sessionStart ? 1 : 0);
        return values;
    }

    @Override
    public int getRecordType() {
        return RECORD_TYPE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
            json.put("type", type.name());
            json.put("status", status);
            json.putOpt("message", message);
            json.putOpt("sdkVersion", sdkVersion);
            json.putOpt("appVersion", appVersion);
            json.put("sessionStart", sessionStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        type = LorvivelEngagementType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
        sdkVersion = cursor.getString(cursor.getColumnIndexOrThrow("sdk_version"));
        appVersion = cursor.getString(cursor.getColumnIndexOrThrow("app_version"));
        sessionStart = cursor.getInt(cursor.getColumnIndexOrThrow("session_start")) == 1;
    }
}
