/*
 * Handles each start synchronously, then stops itself for that start id.
 */
package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lorvivel.devicedata.DataCollectionUtils;

/**
 * Below API 26: shows (or removes) the state-alert notification of the intent's extras.
 */
public class StateAlertService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent or no extras nothing is shown, but the start is still stopped below.
        if (intent != null && intent.getExtras() != null) {
            DataCollectionUtils.showStateAlertNotification(getApplicationContext(), intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
