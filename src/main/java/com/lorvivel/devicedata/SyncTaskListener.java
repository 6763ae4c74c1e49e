package com.lorvivel.devicedata;

import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Hears the result of one sync task (one type).
 */
public interface SyncTaskListener {
    void onSyncDone(SyncType type, boolean success, String error);
}
