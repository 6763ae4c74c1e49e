package com.lorvivel.devicedata;

import android.content.Context;

/**
 * The sensor source below API 21.
 */
public class LegacySensorSource implements SensorSource {

    public final Context context;

    public LegacySensorSource(Context context) {
        this.context = context;
    }
}
