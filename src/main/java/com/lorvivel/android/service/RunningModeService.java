/*
 * Accepts only the running-mode action. Any other start, including one with a null intent, is
 * stopped at once. The toggle runs on a new thread, which stops its start when done.
 */
package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvivel.devicedata.DataCollectionUtils;

/**
 * Toggles the running mode from the notification's button, off the main thread.
 */
public class RunningModeService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !"com.lorvivel.ACTION_RUNNING_MODE".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            DataCollectionUtils.toggleRunningMode(getApplicationContext(),
                    intent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false));
            // stopSelf(startId) ends the service only if this is the latest start, so a toggle
            // that finishes early does not cut a newer one short.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
