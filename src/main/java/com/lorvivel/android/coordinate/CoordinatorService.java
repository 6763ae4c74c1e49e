/*
 * Handles each start synchronously on the main thread, then stops itself for that start id.
 */
package com.lorvivel.android.coordinate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvivel.devicedata.DataCollectionUtils;

/**
 * Below API 26: starts or stops the coordinator from the intent's flag.
 */
public class CoordinatorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and a missing flag both count as stop.
        boolean start = intent != null && intent.getBooleanExtra("com.lorvivel.COORDINATION_ACTION", false);
        DataCollectionUtils.startCoordinator(getApplicationContext(), start);
        // stopSelf(startId) ends the service only if no later start has arrived; START_NOT_STICKY
        // keeps the system from recreating it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
