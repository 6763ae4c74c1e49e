package com.lorvivel.devicedata;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the device's sensors with the fields every API level offers.
 */
public class LegacySensorSource implements SensorSource {

    public final Context context;

    public LegacySensorSource(Context context) {
        this.context = context;
    }

    @Override
    public JSONArray listSensors() {
        JSONArray sensors = new JSONArray();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager == null) {
            return sensors;
        }
        for (Sensor sensor : manager.getSensorList(Sensor.TYPE_ALL)) {
            try {
                sensors.put(describe(sensor));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sensors;
    }

    public JSONObject describe(Sensor sensor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", sensor.getName());
        json.put("type", sensor.getType());
        json.put("vendor", sensor.getVendor());
        json.put("version", sensor.getVersion());
        json.put("maxRange", (double) sensor.getMaximumRange());
        json.put("resolution", (double) sensor.getResolution());
        json.put("power", (double) sensor.getPower());
        return json;
    }
}
