package com.lorvivel.devicedata;

/**
 * Holds the sensor source that LorvivelUtils.createSensorProvider picks for the API level.
 */
public class SensorProvider {

    public final SensorSource source;

    public SensorProvider(SensorSource source) {
        this.source = source;
    }
}
