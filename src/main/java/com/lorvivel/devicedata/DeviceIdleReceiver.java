package com.lorvivel.devicedata;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

/**
 * Records doze changes. Every other action it receives is treated as a power-save change. Which
 * actions arrive depends on the filter it is registered with.
 */
public class DeviceIdleReceiver extends BroadcastReceiver {

    public DeviceIdleReceiver(DeviceIdleService deviceIdleService) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final Context appCtx = context.getApplicationContext();
        final PowerManager powerManager = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
        if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
            // collect Doze mode, only available on API 23+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // collect the idle/not-idle state and its time
                final long timestamp = LorvivelTimeStampUtil.getInstance().getTime(context);
                DeviceIdleTable.getInstance().insertDeviceIdle(appCtx, timestamp, powerManager.isDeviceIdleMode());

                // when device wakes up from doze mode, sync all data
                if (!powerManager.isDeviceIdleMode()) {
                    // Forced sync under ExitDeviceIdle, only on leaving doze, so the upload runs
                    // while the device is awake.
                    DataCollectionUtils.syncWithServerIfNecessary(appCtx, true, SyncSource.ExitDeviceIdle, null);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // collect power save mode, only available on API 21+
            final ContentValues deviceStateValues = StateValuesFactory.create(context, "batterySaver",
                    powerManager.isPowerSaveMode() ? "on" : "off", Consts.Source.onChange.name());
            // Logged with source onChange, since it comes from a broadcast.
            DataCollectionUtils.logDeviceState(appCtx, deviceStateValues);
        }
    }
}
