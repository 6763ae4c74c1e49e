/*
 * Robolectric tests of BluetoothScanner. RecordingScanner swaps in a fake event recorder and a
 * fake system monitor, which capture stored devices and end reasons in lists. setUp grants the
 * scan permissions, turns on the LE feature and the adapter, stores a user id and clears the
 * static instance before each test. The tests cover: one record per device; the scan ending after
 * eight seconds on its own thread; a second start made while the previous scan's listener still
 * runs; the interval refusal; and the reason given for each refusal.
 */
package com.lorvivel.devicedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import com.lorvivel.core.monitoring.SystemMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;

/**
 * Runs against the SDK 35 framework, whose Bluetooth, package-manager and looper shadows the tests
 * drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BluetoothScannerTest {

    /** Records what the scanner stores and how its monitor ends, without touching the store. */
    static class RecordingScanner extends BluetoothScanner {
        /**
         * Each entry is "address/rssi"; the first test expects "00:11:22:33:44:55/-40".
         */
        final List<String> recorded = new ArrayList<>();
        /**
         * Holds monitor outcomes in arrival order. The tests read index 0 as the reason for the
         * first end or refusal.
         */
        final List<SystemMonitor.Info> finished = new ArrayList<>();

        RecordingScanner(Application app) {
            super(app);
            // Assigned after super(app) returns, so these fakes replace the fields' values from
            // the constructor.
            eventRecorder = new EventRecorder() {
                @Override
                public void recordDevice(android.content.Context context, long time, int rssi, BluetoothDevice device) {
                    recorded.add(device.getAddress() + "/" + rssi);
                }
            };
            systemMonitor = new SystemMonitor() {
                @Override
                public void finish(android.content.Context context, Info... infos) {
                    // finish takes varargs, so one call may add several entries.
                    for (Info info : infos) {
                        finished.add(info);
                    }
                }

                @Override
                public void complete(android.content.Context context, Info info) {
                    finished.add(info);
                }
            };
        }
    }

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Counts calls to the completion listeners passed to startScan. JUnit makes a new instance for
     * each test, so it starts at zero.
     */
    private int finishedCount;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A non-empty user id. The last test removes it to reach NOT_LOGGED_IN.
        AppSettings.getInstance(app).preferences.edit().putString(AppSettings.KEY_USER_ID, "user-1").commit();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Clears the shared instance so no scanner state carries over from an earlier test.
        BluetoothScanner.instance = null;
    }

    private RecordingScanner scanner() {
        return new RecordingScanner(app);
    }

    @Test
    public void scanRecordsEachDeviceOnceAndEndsAfterEightSeconds() {
        RecordingScanner scanner = scanner();
        // force=true lets the scan start whatever the last-scan time is.
        assertTrue(scanner.startScan(app, true, () -> finishedCount++));

        ShadowBluetoothLeScanner le = shadowOf(adapter.getBluetoothLeScanner());
        // The scanner's registered callback, fed results by hand below.
        ScanCallback callback = le.getScanCallbacks().iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0L));
        // The same device again with a different RSSI. It must not add a second record, and the
        // first value, -40, is kept.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -41, 0L));
        assertEquals(1, scanner.recorded.size());
        assertEquals("00:11:22:33:44:55/-40", scanner.recorded.get(0));
        // Starting the scan has written the last-scan time read by the interval check.
        assertTrue(AppSettings.getInstance(app).preferences.contains("KEY_LAST_BT_SCAN"));

        // Advancing the scan thread's looper by eight seconds ends the scan. The listener runs
        // once, the state returns to 0, the monitor gets COMPLETE and the callback is
        // unregistered.
        shadowOf(scanner.scanThread.getLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, finishedCount);
        assertEquals(0, scanner.scanState);
        assertEquals(SystemMonitor.Info.COMPLETE, scanner.finished.get(0));
        assertTrue(le.getScanCallbacks().isEmpty());
    }

    @Test
    public void scanStartedWhileTheLastEndsKeepsItsListener() throws Exception {
        RecordingScanner scanner = scanner();
        List<String> finished = Collections.synchronizedList(new ArrayList<>());
        // ending signals that the first listener has been entered, and resume releases it.
        CountDownLatch ending = new CountDownLatch(1), resume = new CountDownLatch(1);
        scanner.startScan(app, true, () -> {
            ending.countDown();
            try {
                resume.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            finished.add("first");
        });
        android.os.Looper looper = scanner.scanThread.getLooper();
        // Idled on a separate thread because the looper blocks inside the first listener until
        // resume counts down.
        Thread end = new Thread(() -> shadowOf(looper).idleFor(Duration.ofSeconds(8)));
        end.start();
        assertTrue(ending.await(2, TimeUnit.SECONDS));
        Thread second = new Thread(() -> scanner.startScan(app, true, () -> finished.add("second")));
        second.start();
        // Gives the second start up to 300 ms to run while the first listener is still held. A
        // start that is still blocked does not fail the test here.
        second.join(300);
        resume.countDown();
        end.join(2000);
        second.join(2000);
        // "second" must not appear, because its scan has not ended. The state of 1 and the single
        // stored listener show that the second scan is still active.
        assertEquals(Collections.singletonList("first"), finished);
        assertEquals(1, scanner.scanState);
        assertEquals(1, scanner.listeners.size());
    }

    @Test
    public void secondScanWithinFifteenMinutesIsRefusedUnlessForced() {
        // Marks a scan as having happened just now on the SDK's clock, so a non-forced start falls
        // inside the interval.
        SettingsManager.getInstance(app).preferences.edit()
                .putLong("KEY_LAST_BT_SCAN", com.lorvivel.sdk.util.LorvivelTimeStampUtil.getInstance().getTime(app)).commit();
        RecordingScanner scanner = scanner();
        // A refused start ends the monitor with DC_INTERVAL and does not keep its listener.
        assertFalse(scanner.startScan(app, false, () -> finishedCount++));
        assertEquals(SystemMonitor.Info.DC_INTERVAL, scanner.finished.get(0));
        assertTrue(scanner.listeners.isEmpty());
        // A fresh forced start is accepted even with a null listener.
        assertTrue(scanner().startScan(app, true, null));
    }

    @Test
    public void refusalsFinishTheMonitorWithTheirReason() {
        RecordingScanner scanner = scanner();
        // With no adapter, the reason is NO_BT.
        scanner.bluetoothAdapter = null;
        assertFalse(scanner.shouldScan(app, true));
        assertEquals(SystemMonitor.Info.NO_BT, scanner.finished.get(0));

        scanner = scanner();
        // The adapter stays disabled for the rest of this test. The later cases still expect NO_BT
        // and NOT_LOGGED_IN, so those checks must come before the enabled check.
        shadowOf(adapter).setEnabled(false);
        assertFalse(scanner.shouldScan(app, true));
        assertEquals(SystemMonitor.Info.BT_DISABLED, scanner.finished.get(0));

        scanner = scanner();
        // A missing LE feature is reported as NO_BT, the same as a missing adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(scanner.shouldScan(app, true));
        assertEquals(SystemMonitor.Info.NO_BT, scanner.finished.get(0));

        scanner = scanner();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppSettings.getInstance(app).preferences.edit().remove(AppSettings.KEY_USER_ID).commit();
        assertFalse(scanner.shouldScan(app, true));
        assertEquals(SystemMonitor.Info.NOT_LOGGED_IN, scanner.finished.get(0));
        // After a refusal the scanner drops its monitor reference.
        assertNull(scanner.systemMonitor);
    }
}
