package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Sync task of one primary type, uploading the rows of the table the type is kept in.
 */
public class TableSyncTask extends BaseSyncTask {
    private final SyncType syncType;

    public TableSyncTask(Context context, boolean isForceSync, SyncSource source, SyncListener2 listener, SyncType syncType) {
        super(context, isForceSync, source, listener);
        this.syncType = syncType;
        tag = "Sync" + syncType.name();
    }

    @Override
    public SyncType getSyncType() {
        return syncType;
    }

    @Override
    public String getTableName() {
        return SyncManager.getTableName(syncType);
    }
}
