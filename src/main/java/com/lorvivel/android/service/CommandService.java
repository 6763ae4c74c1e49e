package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvivel.devicedata.DataCollectionUtils;

/**
 * Below API 26: builds the command from the intent and runs it off the main thread.
 */
public class CommandService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            DataCollectionUtils.executeCommand(getApplicationContext(),
                    DataCollectionUtils.createCommandFromIntent(getApplicationContext(), intent));
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
