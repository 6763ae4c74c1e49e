package com.lorvivel.networkproxy.sync;

/**
 * What a sync uploads. name() is the key of the last sync time of the type.
 */
public enum SyncType {
    CHANNELS,
    WIFI,
    ENGAGEMENTS,
    LORVIVEL_USER_ATTRS,
    SILENT_PUSH_A_POINTS,
    SECONDARY_COLLECTIONS
}
