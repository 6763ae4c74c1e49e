package com.lorvivel.devicedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.server.SyncServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdkSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SyncServerStub server;

    @Before
    public void setUp() throws Exception {
        server = new SyncServerStub();
        AppSettings.getInstance(app).preferences.edit().putString(BaseSyncTask.KEY_SERVER_URL, server.getUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void insertWifiRow() {
        ContentValues values = new ContentValues();
        values.put("timestamp", 1000L);
        values.put("bssid", "aa:bb:cc:dd:ee:ff");
        values.put("ssid", "home");
        assertTrue(DataCollectionUtils.insertRow(app, DataCollector.WIFI_TABLE, values) > 0);
    }

    /** Runs a forced sync with a listener; the error message, or null on success. */
    private String syncAndWait() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] result = {"none"};
        DataCollectionUtils.syncWithServerIfNecessary(app, true, SyncSource.SilentPush, new SyncListener() {
            @Override
            public void onSyncSuccess() {
                result[0] = null;
                latch.countDown();
            }

            @Override
            public void onResultError(String message, Object obj) {
                result[0] = message;
                latch.countDown();
            }
        });
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    private JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private long wifiRows() {
        return DataCollectionUtils.countTableRows(app, DataCollector.WIFI_TABLE);
    }

    @Test
    public void syncUploadsStoredRowsAppliesServerTimeAndDeletesThem() throws Exception {
        long serverSeconds = System.currentTimeMillis() / 1000L + 10 * 86400L;
        server.setServerTimeSeconds(serverSeconds);
        insertWifiRow();
        assertNull(syncAndWait());
        assertEquals(1, server.getUploads().size());
        assertEquals("/sync/WIFI", server.getUploads().get(0).path);
        assertTrue(server.getUploads().get(0).body.contains("aa:bb:cc:dd:ee:ff"));
        assertEquals(0, wifiRows());
        assertTrue(AppSettings.getInstance(app).getLastSyncTime("WIFI") > 0);
        assertTrue(LorvivelTimeStampUtil.getInstance().getTime(app) / 1000L >= serverSeconds - 5);
    }

    @Test
    public void serverErrorReachesListenerAndKeepsRows() throws Exception {
        server.setErrorCode(500);
        insertWifiRow();
        assertEquals("HTTP 500", syncAndWait());
        assertEquals(1, wifiRows());
    }

    @Test
    public void nothingIsSentWithCollectionOffOrSyncDisabled() throws Exception {
        insertWifiRow();
        AppSettings.getInstance(app).preferences.edit().putBoolean(AppSettings.KEY_SYNC_ENABLED, false).commit();
        assertEquals("sync not allowed", syncAndWait());
        AppSettings.getInstance(app).preferences.edit().putBoolean(AppSettings.KEY_SYNC_ENABLED, true)
                .putString(AppSettings.KEY_CONFIG, "{\"enabled\":false}").commit();
        assertEquals("sync not allowed", syncAndWait());
        assertTrue(server.getUploads().isEmpty());
        assertEquals(1, wifiRows());
    }

    @Test
    public void secondarySyncRunsAfterLongIntervalOnlyUnlessChargingWithNetwork() {
        SecondaryCollectionsSyncTask task = new SecondaryCollectionsSyncTask(app, false, SyncSource.ScheduledSync, null);
        long now = LorvivelTimeStampUtil.getInstance().getTime(app);
        AppSettings.getInstance(app).setLastSyncTime("SECONDARY_COLLECTIONS", now - 60000L);
        assertFalse(task.shouldSync());
        AppSettings.getInstance(app).setLastSyncTime("SECONDARY_COLLECTIONS", now - 4 * 3600000L);
        assertFalse(task.shouldSync()); // past the short interval but not charging
        AppSettings.getInstance(app).setLastSyncTime("SECONDARY_COLLECTIONS", now - 9 * 3600000L);
        assertTrue(task.shouldSync());
    }

    @Test
    public void rawDataSyncAlarmFollowsCollectionSwitch() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        insertWifiRow();
        DataCollectionUtils.scheduleRawDataSync(app);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        assertEquals("/sync/WIFI", server.getUploads().get(0).path);
        AppSettings.getInstance(app).preferences.edit().putString(AppSettings.KEY_CONFIG, "{\"enabled\":false}").commit();
        DataCollectionUtils.scheduleRawDataSync(app);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void reportedLocationIsStoredWithSourceAndSynced() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(32.1);
        location.setLongitude(34.8);
        location.setTime(5000L);
        LorvivelUtils.reportLocation(app, "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC", location);
        JobInfo job = scheduler().getPendingJob(802160646);
        android.os.PersistableBundle extras = job.getExtras();
        // the work LocationHandlerJob does with its extras
        LocationHandler.handle(app, PersistableLocation.toLocation(extras.getPersistableBundle("com.lorvivel.android.location.ACTION_LOCATION_CHANGE")),
                extras.getInt("LOCATION_UPDATE_SOURCE"), extras.getInt("com.lorvivel.android.EXTRA_FORCE_SYNC") == 1,
                SyncSource.values()[extras.getInt("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE")]);
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        assertEquals(1, server.getUploads().size());
        String body = server.getUploads().get(0).body;
        assertTrue(body.contains("\"source\":\"" + LocationsLoggingTableHandler.LocationSource.onDemand.name() + "\""));
        assertTrue(body.contains("SilentPush"));

        // a null location schedules nothing and reports NO_DATA
        scheduler().cancelAll();
        LorvivelUtils.reportLocation(app, "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC", null);
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
        QueryParams.QueryBuilder query = new QueryParams.QueryBuilder(SystemMonitor.TABLE_NAME);
        query.selection = "infos = ?";
        query.selectionArgs = new String[]{SystemMonitor.Info.NO_DATA.name()};
        Cursor cursor = DataCollectionUtils.queryTable(app, query.build());
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void leavingDeviceIdleForcesASync() throws Exception {
        insertWifiRow();
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(false);
        new DeviceIdleReceiver(null).onReceive(app, new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        assertEquals("/sync/WIFI", server.getUploads().get(0).path);
        assertTrue(server.getUploads().get(0).body.contains("ExitDeviceIdle"));
        assertEquals(0, wifiRows());
    }

    @Test
    public void dataCollectionWithSyncReportsLocationAndSyncsTheWifiScan() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(5000L);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        ScanResult result = new ScanResult();
        result.BSSID = "11:22:33:44:55:66";
        result.SSID = "cafe";
        shadowOf(wifiManager).setScanResults(Collections.singletonList(result));

        LorvivelUtils.dataCollectionWithSync(app, SyncSource.SilentPush);
        assertNotNull(scheduler().getPendingJob(802160646));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        assertEquals("/sync/WIFI", server.getUploads().get(0).path);
        assertTrue(server.getUploads().get(0).body.contains("11:22:33:44:55:66"));
        // Bluetooth is off here, so its provider ends with an error and leaves the manager
        assertTrue(DataProviderManager.getProviders().isEmpty());
    }
}
