package com.lorvivel.devicedata;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;

/**
 * Stores each Bluetooth sighting as one row of the "bluetooth_events" table.
 */
public class EventRecorder {

    public static final String TABLE_NAME = "bluetooth_events";

    public static EventRecorder instance;

    public static synchronized EventRecorder getInstance() {
        if (instance == null) {
            instance = new EventRecorder();
        }
        return instance;
    }

    public void recordDevice(Context context, long time, int rssi, BluetoothDevice device) {
        ContentValues values = new ContentValues();
        values.put("timestamp", time);
        values.put("address", device.getAddress());
        values.put("name", device.getName());
        values.put("rssi", rssi);
        values.put("device_type", DataCollectionUtils.deviceTypeName(device.getType()));
        DataCollectionUtils.insertRow(context, TABLE_NAME, values);
    }
}
