package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;

/**
 * Collects its type when the manager schedules it (Bluetooth through BluetoothScanner, which keeps
 * its own 15-minute spacing unless forced).
 */
public class ScheduledDataProvider extends DataProvider {

    public ScheduledDataProvider(Context context, DataType type, DataProviderListener listener) {
        super(type);
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public DataCollector createDataCollector() {
        return new DataCollector(this);
    }
}
