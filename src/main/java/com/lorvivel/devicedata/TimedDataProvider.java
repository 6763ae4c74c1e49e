package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;

/**
 * Collects its type once when added; a Wi-Fi scan waits at most a fixed time for its results.
 */
public class TimedDataProvider extends DataProvider {

    public TimedDataProvider(Context context, DataType type, DataProviderListener listener) {
        super(type);
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public DataCollector createDataCollector() {
        return new DataCollector(this);
    }
}
