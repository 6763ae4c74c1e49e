package com.lorvivel.devicedata;

import android.content.Context;

/**
 * The sensor source from API 21 on.
 */
public class LollipopSensorSource extends LegacySensorSource {

    public LollipopSensorSource(Context context) {
        super(context);
    }
}
