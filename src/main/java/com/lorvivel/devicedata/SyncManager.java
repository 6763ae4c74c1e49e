/*
 * Queues one sync task per requested type on a single worker thread, so tasks run one at a time in
 * the order they were requested. createTask picks the task class by type, and getTableName maps
 * each type to its table. awaitIdle queues a marker behind every task queued so far and waits for
 * it to run.
 */
package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs one sync task per requested type, one after another on a worker thread.
 */
public class SyncManager {
    private static SyncManager instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /** The table each type is kept in. */
    public static String getTableName(SyncType type) {
        // SECONDARY_COLLECTIONS, the one type not listed, falls to the device idle table. A null
        // type throws NullPointerException.
        switch (type) {
            case CHANNELS:
                return "device_state";
            case WIFI:
                return "wifi_scan_results";
            case ENGAGEMENTS:
                return "engagements";
            case LORVIVEL_USER_ATTRS:
                return "lorvivel_user_attributes";
            case SILENT_PUSH_A_POINTS:
                return LocationsLoggingTableHandler.TABLE_NAME;
            default:
                return DeviceIdleTable.getInstance().getTableName();
        }
    }

    public static BaseSyncTask createTask(Context context, boolean force, SyncSource source, SyncType type, SyncTaskListener listener) {
        // Only SECONDARY_COLLECTIONS gets its own task class. Every other type becomes a
        // TableSyncTask reading the table getTableName gives.
        if (type == SyncType.SECONDARY_COLLECTIONS) {
            return new SecondaryCollectionsSyncTask(context, force, source, listener);
        }
        return new TableSyncTask(context, force, source, listener, type);
    }

    public void sync(Context context, boolean force, SyncSource source, SyncType[] types) {
        // The application context is kept because the tasks run later on the worker, possibly
        // after the caller's context is gone.
        final Context appContext = context.getApplicationContext();
        for (final SyncType type : types) {
            // Passes no listener, so nobody is told the outcome of these tasks.
            executor.execute(() -> createTask(appContext, force, source, type, null).run());
        }
    }

    public void syncWithListener(Context context, SyncSource source, SyncCallback callback) {
        final Context appContext = context.getApplicationContext();
        for (final SyncType type : callback.types) {
            // Every task reports to the same callback, which counts them down. For three types it
            // tells its listener once, after the third task finishes.
            executor.execute(() -> createTask(appContext, callback.forceSync, source, type, callback).run());
        }
    }

    /** Waits until every sync queued so far has run. */
    public boolean awaitIdle(long timeoutMs) throws InterruptedException {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // This works because the executor is single-threaded and runs tasks in order: the
        // countdown runs only after every earlier task. The method returns false if the timeout
        // passes first.
        executor.execute(latch::countDown);
        return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
