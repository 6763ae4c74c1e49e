package com.lorvivel.devicedata;

import android.content.Context;
import android.hardware.Sensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds what API 21 offers: the sensor's string type, reporting mode and wake-up flag.
 */
public class LollipopSensorSource extends LegacySensorSource {

    public LollipopSensorSource(Context context) {
        super(context);
    }

    @Override
    public JSONObject describe(Sensor sensor) throws JSONException {
        JSONObject json = super.describe(sensor);
        json.put("stringType", sensor.getStringType());
        json.put("reportingMode", sensor.getReportingMode());
        json.put("wakeUp", sensor.isWakeUpSensor());
        return json;
    }
}
