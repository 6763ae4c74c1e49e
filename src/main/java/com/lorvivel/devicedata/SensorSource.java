package com.lorvivel.devicedata;

/**
 * Common type of the sensor sources a SensorProvider holds.
 */
public interface SensorSource {
}
