package com.lorvivel.networkproxy.sync;

/**
 * Why a sync runs. Sent between components by ordinal: keep this order.
 */
public enum SyncSource {
    NotDefined,
    ErrorCantExtractSource,
    LocationUpdate,
    AppGoesToTheForeground,
    SilentPush,
    ExitDeviceIdle,
    ScheduledSync,
    SyncSecondaryCollections
}
