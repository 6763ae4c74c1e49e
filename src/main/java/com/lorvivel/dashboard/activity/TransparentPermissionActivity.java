/*
 * Reads the alert kind from the launch extras and takes one of two paths. A permission alert
 * passes the permission name to the system request dialog and stays open until the result callback
 * finishes it. Any other alert turns a sensor id into a settings screen, launches that screen and
 * finishes at once.
 */
package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.resources.sensors.SensorType;

/**
 * Opened from a state alert: asks for the missing permission, or opens the setting of the sensor
 * that is off, then finishes.
 */
public class TransparentPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to act on, so the activity closes before it reads any
        // key.
        if (extras == null) {
            finish();
            return;
        }
        int alert = extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT");
        // A missing alert key reads as 0, so it matches whichever alert has ordinal 0.
        if (alert == Consts.LorvivelStateAlert.Permission.ordinal()) {
            String permission = extras.getString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
            // Returns without finishing; onRequestPermissionsResult finishes the activity whatever
            // the user chose, and request code 1 is never checked.
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
            return;
        }
        SensorType sensor = SensorType.fromId(extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1));
        // Ids that match none of the four checks below, a missing id read as -1 included, open the
        // general settings screen.
        String action = Settings.ACTION_SETTINGS;
        if (sensor == SensorType.wifi) {
            action = Settings.ACTION_WIFI_SETTINGS;
        } else if (sensor == SensorType.network) {
            action = Settings.ACTION_DATA_ROAMING_SETTINGS;
        } else if (sensor == SensorType.location) {
            action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        } else if (sensor == SensorType.bluetooth) {
            action = Settings.ACTION_BLUETOOTH_SETTINGS;
        }
        // The new-task flag lets the settings screen outlive this activity, which finishes on the
        // next line.
        startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
