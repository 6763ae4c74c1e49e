package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Sync task of one primary type, uploading the rows of the table the type is kept in.
 */
public class TableSyncTask extends BaseSyncTask {
    private final SyncType syncType;
    private String tableName;

    public TableSyncTask(Context context, boolean isForceSync, SyncSource source, SyncTaskListener listener, SyncType syncType) {
        super(context, isForceSync, source, listener);
        this.syncType = syncType;
        tag = "Sync" + syncType.name();
        tableName = SyncManager.getTableName(syncType);
    }

    @Override
    public SyncType getSyncType() {
        return syncType;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    /** The access points sync also carries the Bluetooth sightings that EventRecorder keeps. */
    @Override
    public boolean nextTable() {
        if (syncType != SyncType.SILENT_PUSH_A_POINTS || tableName.equals(EventRecorder.TABLE_NAME)) {
            return false;
        }
        tableName = EventRecorder.TABLE_NAME;
        return true;
    }
}
