package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONObject;

/**
 * Sync task for the secondary collections. It runs when the long interval has passed, or, after
 * the short interval, only while charging with network and when the filter allows the source.
 */
public abstract class SecondarySyncHandler extends BaseSyncTask {

    public SecondarySyncHandler(Context context, boolean isForceSync, SyncSource source, SyncTaskListener syncTaskListener) {
        super(context, isForceSync, source, syncTaskListener);
        tag = "SecondarySync";
        // A scheduled sync is reported and filtered as SyncSecondaryCollections. Any other source
        // is kept as given.
        if (source == SyncSource.ScheduledSync) {
            syncSource = SyncSource.SyncSecondaryCollections;
        }
    }


    /**
     * Builds a request for the current chunk and hands it to SyncExecutor together with the
     * current syncSource.
     */
    public void scheduleSync(String url, int actualCollCount, JSONObject actualCollectionJsonData, String failReason) {
        String sourceType = getSyncType().name();

        SyncRequest syncRequest = new SyncRequest(context, url, actualCollCount, this);
        logger.write(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, "SecondarySync", "sync",
                "Type: " + sourceType + " isForceSync: " + isForceSync + " Chunk: " + chunkIndex);

        SyncExecutor.execute(syncRequest, actualCollectionJsonData, failReason, syncSource);
    }

    @Override
    public long getAllowedSyncInterval() {
        DataTypeFilter dataTypeFilter = getDataTypeFilter();
        long interval = dataTypeFilter.getConfigValue("max_secondary_sync");
        // -1 means the key is absent from the remote config. The default 28800000 ms is 8 hours.
        if (interval == -1L) {
            Logger.log(dataTypeFilter.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, dataTypeFilter.tag, "getAllowedSyncInterval()",
                    "'max_secondary_sync' field does not exist in remote config - using default interval: 28800000");
            interval = 28800000L;
        } else {
            Logger.log(dataTypeFilter.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, dataTypeFilter.tag, "getAllowedSyncInterval()",
                    "'max_secondary_sync' interval parameter found, interval time: " + interval);
        }
        return interval;
    }

    @Override
    public boolean shouldSync() {
        // Stays false unless every check below passes. isForceSync is only logged and never
        // changes the result.
        boolean shouldSync = false;
        // check if data collection is enabled, start sync if it is
        if (DataCollectionUtils.isDataCollectionEnabled(context)) {
            if (!isDbUpgrading() && isSyncEnabled()) {
                final AppSettings appSettings = AppSettings.getInstance(context);

                long lastSyncTime = appSettings.getLastSyncTime(getSyncType().name());
                // With non-negative intervals, a negative delta (clock moved back) meets neither
                // threshold, so no sync happens until the clock passes lastSyncTime again.
                long delta = LorvivelTimeStampUtil.getInstance().getTime(context) - lastSyncTime;

                // check that at least the maximal interval has passed since last sync
                if (delta >= getAllowedSyncInterval()) {
                    shouldSync = true;
                } else if (delta >= getMinSyncInterval()) {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // A null receiver only returns the last sticky battery broadcast. Nothing
                    // stays registered, so there is nothing to unregister.
                    Intent batteryStatus = context.registerReceiver(null, ifilter);
                    boolean isCharging = false;
                    if (batteryStatus != null) {
                        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                        // Only AC and USB count as charging. Any other plug value, or -1 when the
                        // extra is missing, leaves this false.
                        isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                                || plugged == BatteryManager.BATTERY_PLUGGED_USB;
                    }
                    // if more than minimal time passed then will trigger the secondary sync only in case the phone charges
                    if (isCharging && (LorvivelUtils.isNetworkAvailable(context))) {
                        shouldSync = isSyncDueForSource();
                    }
                }
            }
        }

        String sourceType = getSyncType().name();
        logger.write(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SYNC, tag, "shouldSync",
                "Type: " + sourceType + " isForceSync: " + isForceSync + " shouldRun: " + shouldSync);

        return shouldSync;
    }

    public long getMinSyncInterval() {
        DataTypeFilter dataTypeFilter = getDataTypeFilter();
        long interval = dataTypeFilter.getConfigValue("min_secondary_sync");
        // -1 means the key is absent. The default 10800000 ms is 3 hours.
        if (interval == -1L) {
            Logger.log(dataTypeFilter.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, dataTypeFilter.tag, "getAllowedSyncInterval()",
                    "'min_secondary_sync' field does not exist in remote config - using default interval: 10800000");
            interval = 10800000L;
        } else {
            Logger.log(dataTypeFilter.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, dataTypeFilter.tag, "getAllowedSyncInterval()",
                    "'min_secondary_sync' interval parameter found, interval time: " + interval);
        }
        return interval;
    }

    @Override
    public void onResultError(String errorMessage, Object obj) {
        super.onResultError(errorMessage, obj);
    }

    /**
     * Rebuilds the filter from the stored config on every call, so a config change applies to the
     * next check.
     */
    public boolean isSyncDueForSource() {
        final AppSettings appSettings = AppSettings.getInstance(context);
        String filterData = appSettings.getFilterConfig();
        final DataTypeFilter dataTypeFilter = new DataTypeFilter(filterData, context);
        return dataTypeFilter.isEnabled()
                && dataTypeFilter.isSyncAllowed(syncSource);
    }

    public boolean isSyncEnabled() {
        return AppSettings.getInstance(context).isSyncEnabled();
    }
}
