/*
 * Subclasses supply a DataCollector, and the base class holds the context, listener and active
 * flag. Both completion paths clear active, remove the provider from DataProviderManager and only
 * then notify the listener, in that order.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.devicedata.DataCollector;
import com.lorvivel.devicedata.DataProviderListener;
import com.lorvivel.devicedata.DataProviderManager;
import com.lorvivel.networkproxy.sync.SyncSource;

/**
 * A source of one data type. DataProviderManager starts it; its collector reports back through
 * onDataCollected or onError, which tell the listener.
 */
public abstract class DataProvider {

    public enum DataType {
        AWARENESS,
        LOCATION,
        WIFI,
        BLUETOOTH
    }

    public final DataType type;
    /**
     * Public and set from outside; none of them is set in the constructor.
     */
    public Context context;
    /**
     * May be null, in which case results are dropped silently.
     */
    public DataProviderListener listener;
    public boolean active;

    public DataProvider(DataType type) {
        this.type = type;
    }

    public abstract DataCollector createDataCollector();

    public void onDataCollected() {
        active = false;
        // The manager drops this provider before the listener hears the result.
        DataProviderManager.removeProvider(this);
        if (listener != null) {
            listener.onDataCollected();
        }
    }

    public void onError(int code, String error) {
        active = false;
        DataProviderManager.removeProvider(this);
        if (listener != null) {
            listener.onError(code, error);
        }
    }

    /**
     * Only clears active; unlike the completion paths it neither deregisters nor notifies.
     */
    public void stop() {
        active = false;
    }

    /**
     * The base returns -1 whatever the arguments.
     */
    public int getSyncCount(boolean force, SyncSource syncSource) {
        return -1;
    }
}
