/*
 * Records a push engagement: the constructor stamps the current time from LorvivelTimeStampUtil
 * and sets the PUSH type. The storage, JSON and cursor methods pass straight to the shared
 * EngagementRecord helpers and add no fields of their own.
 */
package com.lorvivel.devicedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.core.engagement.LorvivelEngagementType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONObject;

/**
 * Engagement recorded when a push notification is engaged with.
 */
public class PushEngagementEvent extends EngagementRecord {

    /**
     * Returned by getRecordType; SessionEngagementEvent uses 2, so the two kinds stay apart.
     */
    public static final int RECORD_TYPE = 1;

    public PushEngagementEvent(Context context) {
        timestamp = LorvivelTimeStampUtil.getInstance().getTime(context);
        type = LorvivelEngagementType.PUSH;
    }

    @Override
    public ContentValues toContentValues() {
        return recordValues();
    }

    @Override
    public int getRecordType() {
        return RECORD_TYPE;
    }

    @Override
    public JSONObject toJson() {
        return recordJson();
    }

    @Override
    public void fromCursor(Cursor cursor) {
        // Reads only the shared columns, since a push record has no column of its own to restore.
        readRecord(cursor);
    }
}
