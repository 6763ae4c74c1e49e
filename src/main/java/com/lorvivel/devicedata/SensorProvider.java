package com.lorvivel.devicedata;

import org.json.JSONArray;

/**
 * Reports what the device's sensors offer, read from the given source.
 */
public class SensorProvider {

    public final SensorSource source;

    public SensorProvider(SensorSource source) {
        this.source = source;
    }

    public JSONArray getSensors() {
        return source.listSensors();
    }
}
