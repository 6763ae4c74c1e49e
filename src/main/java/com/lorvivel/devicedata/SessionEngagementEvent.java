/*
 * Records a session start or end: the constructor stamps the time and the SESSION type. Each
 * storage path adds the start flag to the shared record fields, as column session_start and as
 * JSON key sessionStart.
 */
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

    public boolean sessionStart;

    public SessionEngagementEvent(Context context, boolean sessionStart) {
        timestamp = LorvivelTimeStampUtil.getInstance().getTime(context);
        type = LorvivelEngagementType.SESSION;
        this.sessionStart = sessionStart;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = recordValues();
        // Stored as 1 for a start and 0 for an end, matching the read in fromCursor.
        values.put("session_start", sessionStart ? 1 : 0);
        return values;
    }

    @Override
    public int getRecordType() {
        return RECORD_TYPE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = recordJson();
        try {
            json.put("sessionStart", sessionStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        readRecord(cursor);
        // Any stored value other than 1 reads back as an end. getColumnIndexOrThrow throws if the
        // cursor lacks the column.
        sessionStart = cursor.getInt(cursor.getColumnIndexOrThrow("session_start")) == 1;
    }
}
