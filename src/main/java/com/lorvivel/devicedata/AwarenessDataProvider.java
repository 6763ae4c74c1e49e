package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.networkproxy.sync.SyncSource;

/**
 * Awareness provider that has no collector and reports no sync count.
 */
public class AwarenessDataProvider extends DataProvider {

    public AwarenessSource awarenessTracker;

    public AwarenessDataProvider(Context context) {
        super(DataProvider.DataType.AWARENESS);
        this.context = context.getApplicationContext();
        awarenessTracker = new AwarenessSource(this.context);
        AppSettings.getInstance(context);
    }

    @Override
    public DataCollector createDataCollector() {
        return null;
    }

    @Override
    public void onError(int code, String error) {
        if (listener != null) {
            listener.onError(code, error);
        }

        // Marks the provider inactive even when there is no listener to notify.
        active = false;
    }

    @Override
    public void stop() {
        if (awarenessTracker != null) {
            awarenessTracker.stop();
            // active is cleared only when a tracker exists.
            active = false;
        }
    }

    @Override
    public int getSyncCount(boolean force, SyncSource syncSource) {
        // Always -1, whatever the force flag or source.
        return -1;
    }
}
