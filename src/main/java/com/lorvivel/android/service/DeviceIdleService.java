/*
 * Keeps DeviceIdleReceiver registered for as long as the service lives. It registers once in
 * onCreate and unregisters in onDestroy. Starts in between only ask to stay sticky.
 */
package com.lorvivel.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorvivel.devicedata.DeviceIdleReceiver;

/**
 * Registers DeviceIdleReceiver for the doze and power-save broadcasts while it runs.
 */
public class DeviceIdleService extends Service {

    private DeviceIdleReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new DeviceIdleReceiver(this);
        IntentFilter filter = new IntentFilter();
        // The doze broadcast exists from API 23 (M); power-save changes are watched on every
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // From API 33 (TIRAMISU) a runtime receiver can declare its export state; NOT_EXPORTED
        // accepts broadcasts only from the system and this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after a kill, which runs onCreate again
        // and so registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters only a receiver that onCreate actually set, and clears the field afterwards.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
