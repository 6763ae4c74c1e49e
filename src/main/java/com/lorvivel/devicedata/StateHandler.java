package com.lorvivel.devicedata;

import android.content.Context;

/**
 * Keeps the device-state snapshot current: each update collects every device state again.
 */
public class StateHandler {

    public static StateHandler instance;

    public final Context context;

    public StateHandler(Context context) {
        this.context = context;
    }

    /**
     * @param reason what asked for the refresh; may be null
     */
    public void update(Object reason) {
        DataCollectionUtils.logAllDeviceStates(context);
    }
}
