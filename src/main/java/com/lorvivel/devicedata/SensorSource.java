package com.lorvivel.devicedata;

import org.json.JSONArray;

/**
 * Common type of the sensor sources SensorProvider reads from.
 */
public interface SensorSource {
    JSONArray listSensors();
}
