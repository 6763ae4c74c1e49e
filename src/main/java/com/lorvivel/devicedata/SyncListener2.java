package com.lorvivel.devicedata;

import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Hears the result of one sync task (one type).
 */
public interface SyncListener2 {
    void onSyncDone(SyncType type, boolean success, String error);
}
