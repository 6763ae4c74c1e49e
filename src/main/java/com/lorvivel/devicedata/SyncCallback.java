package com.lorvivel.devicedata;

import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Carries the force flag and the types of a sync to SyncManager, collects each task's result and
 * tells the listener once all types are done: success, or the first error.
 */
public class SyncCallback implements SyncTaskListener {
    public final boolean forceSync;
    public final SyncListener listener;
    public final SyncType[] types;
    private int remaining;
    private String firstError;
    private SyncType failedType;

    public SyncCallback(boolean forceSync, SyncListener listener, SyncType[] types) {
        this.forceSync = forceSync;
        this.listener = listener;
        this.types = types;
        this.remaining = types.length;
    }

    @Override
    public synchronized void onSyncDone(SyncType type, boolean success, String error) {
        if (!success && firstError == null) {
            firstError = error == null ? "sync failed" : error;
            failedType = type;
        }
        remaining--;
        if (remaining == 0 && listener != null) {
            if (firstError == null) {
                listener.onSyncSuccess();
            } else {
                listener.onResultError(firstError, failedType);
            }
        }
    }
}
