package com.lorvivel.devicedata;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.List;

/**
 * Collects one data type for its provider: Wi-Fi scan results into the Wi-Fi table (waiting at
 * most WIFI_TIMEOUT_MS for a fresh scan), or a Bluetooth scan through BluetoothScanner.
 */
public class DataCollector {
    public static final String WIFI_TABLE = "wifi_scan_results";
    static final long WIFI_TIMEOUT_MS = 10000L;
    private final DataProvider provider;
    private boolean done;

    public DataCollector(DataProvider provider) {
        this.provider = provider;
    }

    public void collect() {
        final Context context = provider.context;
        if (provider.type == DataProvider.DataType.BLUETOOTH) {
            BluetoothScanner.appContext = context.getApplicationContext();
            boolean started = BluetoothScanner.getInstance().startScan(context, true, provider::onDataCollected);
            if (!started) {
                provider.onError(2, "Bluetooth scan not started");
            }
        } else if (provider.type == DataProvider.DataType.WIFI) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                provider.onError(1, "Wi-Fi is off");
                return;
            }
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    finishWifi(context, wifiManager, this);
                }
            };
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
            new Handler(Looper.getMainLooper()).postDelayed(() -> finishWifi(context, wifiManager, receiver), WIFI_TIMEOUT_MS);
        } else {
            provider.onError(3, "No collector for " + provider.type);
        }
    }

    private synchronized void finishWifi(Context context, WifiManager wifiManager, BroadcastReceiver receiver) {
        if (done) {
            return;
        }
        done = true;
        context.getApplicationContext().unregisterReceiver(receiver);
        try {
            List<ScanResult> results = wifiManager.getScanResults();
            long time = LorvivelTimeStampUtil.getInstance().getTime(context);
            if (results != null) {
                for (ScanResult result : results) {
                    ContentValues values = new ContentValues();
                    values.put("timestamp", time);
                    values.put("bssid", result.BSSID);
                    values.put("ssid", result.SSID);
                    values.put("level", result.level);
                    values.put("frequency", result.frequency);
                    DataCollectionUtils.insertRow(context, WIFI_TABLE, values);
                }
            }
            provider.onDataCollected();
        } catch (SecurityException e) {
            provider.onError(4, String.valueOf(e.getMessage()));
        }
    }
}
