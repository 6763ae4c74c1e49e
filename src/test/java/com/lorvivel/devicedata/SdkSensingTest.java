package com.lorvivel.devicedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdkSensingTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void stateRefreshTaskCreatesSharedHandlerOnceAndUpdatesIt() {
        StateHandler.instance = null;
        BaseTaskImpl task = new BaseTaskImpl(app, (JSONObject) null);
        task.execute();
        StateHandler first = StateHandler.instance;
        assertNotNull(first);
        assertSame(app, first.context);
        assertTrue(first.lastUpdate > 0);
        new BaseTaskImpl(app, new android.content.Intent()).execute();
        assertSame(first, StateHandler.instance);
    }

    @Test
    public void sensorProviderListsTheDeviceSensors() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        JSONArray sensors = LorvivelUtils.createSensorProvider(app).getSensors();
        assertEquals(1, sensors.length());
        assertEquals(Sensor.TYPE_ACCELEROMETER, sensors.getJSONObject(0).getInt("type"));
        assertTrue(sensors.getJSONObject(0).has("wakeUp"));
    }
}
