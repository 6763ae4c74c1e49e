package com.lorvivel.devicedata;

/**
 * Hears the result of a whole sync (all requested types).
 */
public interface SyncListener {
    void onSyncSuccess();

    void onResultError(String message, Object obj);
}
