package com.lorvivel.devicedata;

import android.content.Context;
import android.location.Location;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Shared work of the location job and service: store the location, then sync when asked.
 */
public class LocationHandler {

    public static void handle(Context context, Location location, int sourceOrdinal, boolean forceSync, SyncSource syncSource) {
        if (location == null) {
            return;
        }
        LocationsLoggingTableHandler.LocationSource source = LocationsLoggingTableHandler.LocationSource.values()[sourceOrdinal];
        LocationsLoggingTableHandler.getInstance().insertLocation(context, location, source);
        if (forceSync) {
            SyncManager.getInstance().sync(context, true, syncSource, new SyncType[]{SyncType.SILENT_PUSH_A_POINTS});
        }
    }
}
