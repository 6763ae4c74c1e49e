/*
 * Runs the SDK's sync paths against a local SyncServerStub. setUp writes the stub's URL into the
 * settings before each test, and tearDown stops the stub afterwards. Stored WIFI rows are uploaded
 * to /sync/WIFI and deleted on success but kept on error, while the server's reply brings its
 * time, filters and the collection switch. Syncs are started by the latch helper, an alarm, a
 * pending location job, leaving doze and dataCollectionWithSync. Each test waits on the latch or
 * on SyncManager.awaitIdle before it reads the stub's recorded uploads.
 */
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
        // Syncs reach the stub only because this URL is stored. Without it they go to the
        // placeholder host, as withoutAServerSettingTheSyncGoesToThePlaceholderHost shows.
        AppSettings.getInstance(app).preferences.edit().putString(BaseSyncTask.KEY_SERVER_URL, server.getUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores one WIFI row with a known BSSID, which later checks search for in upload bodies;
     * insertRow must return a positive row id.
     */
    private void insertWifiRow() {
        ContentValues values = new ContentValues();
        values.put("timestamp", 1000L);
        values.put("bssid", "aa:bb:cc:dd:ee:ff");
        values.put("ssid", "home");
        assertTrue(DataCollectionUtils.insertRow(app, DataCollector.WIFI_TABLE, values) > 0);
    }

    /** Runs a forced sync with a listener; the error message, or null on success. */
    private String syncAndWait() throws Exception {
        // The sync runs asynchronously. The latch blocks until either callback fires, and since
        // the await must succeed first, the "none" start value is never returned.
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
        // If neither callback fires within 20 seconds, the test fails here instead of reading a
        // stale result.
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
        // A server clock ten days ahead makes adoption of the server's time visible. After the
        // sync, the SDK clock must read at least that value minus five seconds.
        long serverSeconds = System.currentTimeMillis() / 1000L + 10 * 86400L;
        server.setServerTimeSeconds(serverSeconds);
        insertWifiRow();
        assertNull(syncAndWait());
        assertEquals(1, server.getUploads().size());
        assertEquals("/sync/WIFI", server.getUploads().get(0).path);
        assertTrue(server.getUploads().get(0).body.contains("aa:bb:cc:dd:ee:ff"));
        // A successful upload deletes the WIFI row and records a positive WIFI last-sync time.
        assertEquals(0, wifiRows());
        assertTrue(AppSettings.getInstance(app).getLastSyncTime("WIFI") > 0);
        assertTrue(LorvivelTimeStampUtil.getInstance().getTime(app) / 1000L >= serverSeconds - 5);
    }

    @Test
    public void serverErrorReachesListenerAndKeepsRows() throws Exception {
        server.setErrorCode(500);
        insertWifiRow();
        // A 500 reply reaches onResultError as "HTTP 500", and the row stays stored for the next
        // attempt.
        assertEquals("HTTP 500", syncAndWait());
        assertEquals(1, wifiRows());
    }

    @Test
    public void nothingIsSentWithCollectionOffOrSyncDisabled() throws Exception {
        insertWifiRow();
        // With sync disabled, the forced sync reports "sync not allowed" through the listener.
        AppSettings.getInstance(app).preferences.edit().putBoolean(AppSettings.KEY_SYNC_ENABLED, false).commit();
        assertEquals("sync not allowed", syncAndWait());
        AppSettings.getInstance(app).preferences.edit().putBoolean(AppSettings.KEY_SYNC_ENABLED, true)
                .putString(AppSettings.KEY_CONFIG, "{\"enabled\":false}").commit();
        assertNull(syncAndWait()); // with collection off only the server's config is fetched
        // get(0) is this second sync's upload because the first one failed. Its body lacks the
        // BSSID, so the stored row was not sent and remains.
        assertFalse(server.getUploads().get(0).body.contains("aa:bb:cc:dd:ee:ff"));
        assertEquals(1, wifiRows());
    }

    @Test
    public void secondarySyncRunsAfterLongIntervalOnlyUnlessChargingWithNetwork() {
        // shouldSync compares now with the SECONDARY_COLLECTIONS last-sync time. One minute ago is
        // too soon, four hours passes the short interval but is still refused, and nine hours
        // passes the long interval and is allowed.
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
        // Scheduling sets an alarm. Firing its PendingIntent and idling the main looper starts the
        // sync, and awaitIdle waits for SyncManager to finish it.
        DataCollectionUtils.scheduleRawDataSync(app);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        assertEquals("/sync/WIFI", server.getUploads().get(0).path);
        // Once the config disables collection, scheduling again leaves no alarm pending.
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
        // Reporting a fix with this action leaves a job pending under 802160646. Running that job
        // stores the location and syncs it, and the upload names source onDemand and SilentPush.
        LorvivelUtils.reportLocation(app, "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC", location);
        ScheduledJobs.run(app, 802160646);
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        assertEquals(1, server.getUploads().size());
        String body = server.getUploads().get(0).body;
        assertTrue(body.contains("\"source\":\"" + LocationsLoggingTableHandler.LocationSource.onDemand.name() + "\""));
        assertTrue(body.contains("SilentPush"));

        // a null location schedules nothing and reports NO_DATA
        scheduler().cancelAll();
        LorvivelUtils.reportLocation(app, "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC", null);
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
        // The NO_DATA report is one row in the SystemMonitor table whose infos column holds the
        // enum's name.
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
        // Idle mode false at the receiver means the device is leaving doze, which forces a sync.
        // The upload names ExitDeviceIdle, and the WIFI row is deleted afterwards.
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(false);
        new DeviceIdleReceiver(null).onReceive(app, new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        assertEquals("/sync/WIFI", server.getUploads().get(0).path);
        assertTrue(server.getUploads().get(0).body.contains("ExitDeviceIdle"));
        assertEquals(0, wifiRows());
    }

    @Test
    public void dataCollectionWithSyncReportsLocationAndSyncsTheWifiScan() throws Exception {
        // The test grants location permission and sets up an enabled GPS provider with a last fix,
        // plus one scan result with a known BSSID, before the call.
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

        // The call leaves the location job pending. The scan-results broadcast, delivered by
        // idling the main looper, then leads to an upload containing that BSSID.
        LorvivelUtils.dataCollectionWithSync(app, SyncSource.SilentPush);
        assertNotNull(scheduler().getPendingJob(802160646));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        assertEquals("/sync/WIFI", server.getUploads().get(0).path);
        assertTrue(server.getUploads().get(0).body.contains("11:22:33:44:55:66"));
    }

    @Test
    public void syncReplyBringsFilterAndKillSwitchAndCollectionComesBackOn() throws Exception {
        // Ringer mode is collected before any reply. After the ringerMode black list arrives in
        // the sync reply, the same collector returns null, and the reply's config turns collection
        // off.
        assertNotNull(DataCollectionUtils.collectRingerModeState(app, false));
        server.setFilterJson("{\"collector_black_list\":[\"ringerMode\"]}");
        server.setConfigJson("{\"enabled\":false}");
        insertWifiRow();
        assertNull(syncAndWait());
        assertNull(DataCollectionUtils.collectRingerModeState(app, true));
        assertFalse(DataCollectionUtils.isDataCollectionEnabled(app));

        // with collection off a forced sync still reaches the server, which turns it back on
        server.setConfigJson("{\"enabled\":true}");
        // Counting uploads first lets the test pick out the one this second sync sends.
        int before = server.getUploads().size();
        assertNull(syncAndWait());
        // "count":0 in the body shows an upload with no rows. The reply's enabled config then
        // turns collection back on.
        assertTrue(server.getUploads().get(before).body.contains("\"count\":0"));
        assertTrue(DataCollectionUtils.isDataCollectionEnabled(app));
    }

    @Test
    public void withoutAServerSettingTheSyncGoesToThePlaceholderHost() throws Exception {
        // Removing the URL setting sends the sync to the built-in placeholder host. The stub is
        // never reached, the error message names that host, and the row stays stored.
        AppSettings.getInstance(app).preferences.edit().remove(BaseSyncTask.KEY_SERVER_URL).commit();
        insertWifiRow();
        assertTrue(syncAndWait().contains("sync.example"));
        assertEquals(1, wifiRows());
    }

    @Test
    public void dataCollectionWithSyncScansBluetoothAndSyncsTheSightings() throws Exception {
        // BLE permissions, the BLE feature, a user id and an enabled adapter set up the scan.
        // Clearing the scanner's static fields makes this call create them, so the appContext
        // check proves the call used this app.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppSettings.getInstance(app).preferences.edit().putString(AppSettings.KEY_USER_ID, "user-1").commit();
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON);
        BluetoothScanner.instance = null;
        BluetoothScanner.appContext = null;

        LorvivelUtils.dataCollectionWithSync(app, SyncSource.SilentPush);
        assertTrue(BluetoothScanner.appContext == app);
        // Feeding one scan result for a single address at RSSI -40 to the registered callback
        // records one sighting.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(0,
                new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -40, 0L));
        // Runs the work due on the scan thread's looper in the next eight seconds, after which the
        // sightings go to sync.
        shadowOf(BluetoothScanner.instance.scanThread.getLooper()).idleFor(java.time.Duration.ofSeconds(8));
        assertTrue(SyncManager.getInstance().awaitIdle(20000));
        // The sighting is uploaded under SILENT_PUSH_A_POINTS, and the EventRecorder table is
        // empty once the sync has finished.
        assertTrue(server.getUploads().stream().anyMatch(upload ->
                upload.path.equals("/sync/SILENT_PUSH_A_POINTS") && upload.body.contains("00:11:22:33:44:55")));
        assertEquals(0, DataCollectionUtils.countTableRows(app, EventRecorder.TABLE_NAME));
    }
}
