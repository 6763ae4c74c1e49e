package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONObject;

/**
 * One table of the SDK database: its name, how precious its rows are, its cleanup and its sync JSON.
 */
public abstract class BaseTableHandler {

    /** HIGH_NEVER_ERASE rows are never deleted by cleanup. */
    public enum Priority {
        HIGH,
        MEDIUM,
        HIGH_NEVER_ERASE
    }

    public abstract String getTableName();

    public abstract Priority getPriority();

    public abstract void deleteOldRecords(Context context, int numDays);

    public abstract JSONObject toJson(Cursor cursor, SyncSource dataSource);
}
