/*
 * Each call builds one extras bundle for the alert and marks an alert pending in SettingsManager.
 * It then schedules the alert job through DataCollectionUtils. When the host app declares a state
 * receiver, it also sends that receiver the same extras in an explicit broadcast. One instance is
 * created lazily under synchronization.
 */
package com.lorvivel.android.statealert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.devicedata.DataCollectionUtils;
import com.lorvivel.devicedata.LorvivelUtils;
import com.lorvivel.devicedata.SettingsManager;
import com.lorvivel.resources.sensors.SensorType;

/**
 * Turns a sensor's state into a state alert: off posts its notification, on removes it. The
 * host's own state receiver, if it declares one, hears the same extras.
 */
public class SensorsManager {
    private static SensorsManager instance;

    public static synchronized SensorsManager getInstance() {
        if (instance == null) {
            instance = new SensorsManager();
        }
        return instance;
    }

    /**
     * Maps a sensor id to its display name; an id SensorType.fromId does not recognise gives
     * "Unknown".
     */
    public String getSensorName(int sensorId) {
        SensorType type = SensorType.fromId(sensorId);
        return type == null ? "Unknown" : type.displayName;
    }

    public void broadcastSensorState(Context context, SensorType sensorType, boolean on) {
        Bundle extras = new Bundle();
        // Sent as the ordinal of LorvivelStateAlert, so Sensor goes out as 2 (None 0, Permission
        // 1), and receivers must share that enum order.
        extras.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Sensor.ordinal());
        // The sensor's numeric id, which getSensorName can turn back into a name.
        extras.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", sensorType.id);
        // The remove flag equals the sensor state: a sensor that is on removes the notification,
        // and one that is off leaves it to be shown.
        extras.putBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", on);
        // Marked pending before the job is scheduled.
        SettingsManager.getInstance(context).setPendingStateAlert(true);
        DataCollectionUtils.scheduleStateAlertJob(context, extras);
        ComponentName hostReceiver = LorvivelUtils.getHostLorvivelStateReceiver(context);
        if (hostReceiver != null) {
            Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
            // setComponent makes the broadcast explicit, so only the host's declared receiver gets
            // it.
            intent.setComponent(hostReceiver);
            intent.putExtras(extras);
            context.sendBroadcast(intent);
        }
    }
}
