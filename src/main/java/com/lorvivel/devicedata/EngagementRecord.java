package com.lorvivel.devicedata;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONObject;

/**
 * Base for engagement records. Subclasses map the fields to database rows, cursors and JSON.
 */
public abstract class EngagementRecord {

    public long timestamp;
    public LorvivelEngagementType type;
    public int status;
    public String message;

    public abstract ContentValues toContentValues();

    public abstract int getRecordType();

    public abstract JSONObject toJson();

    public abstract void fromCursor(Cursor cursor);
}
