/*
 * Sync task for the SECONDARY_COLLECTIONS type, drawing its rows from the DeviceIdleTable
 * singleton. getTableName names that table, and toJson lets the table turn each cursor row into
 * JSON tagged with the task's sync source.
 */
package com.lorvivel.devicedata;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONObject;

/**
 * The sync of the secondary collections: the device idle records, serialised by their table.
 */
public class SecondaryCollectionsSyncTask extends SecondarySyncHandler {

    public SecondaryCollectionsSyncTask(Context context, boolean isForceSync, SyncSource source, SyncTaskListener listener) {
        // SyncManager.createTask builds this task only for SECONDARY_COLLECTIONS.
        super(context, isForceSync, source, listener);
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.SECONDARY_COLLECTIONS;
    }

    @Override
    public String getTableName() {
        return DeviceIdleTable.getInstance().getTableName();
    }

    @Override
    public JSONObject toJson(Cursor cursor) {
        return DeviceIdleTable.getInstance().toJson(cursor, syncSource);
    }
}
