/*
 * Runs one call of each SDK job in sequence inside a single Robolectric test and prints each
 * result through job(). job() catches any Throwable, so a failing step is printed and the
 * remaining steps still run. All steps share one application, content provider, settings instance
 * and SyncServerStub, and the finally block stops the stub. Later steps see what earlier ones
 * stored, such as upload counts, table rows and pending jobs. rows() and locationJob() turn table
 * contents and the pending location job into printable text.
 */
package com.lorvivel.example;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorvivel.android.database.provider.LorvivelContentProvider;
import com.lorvivel.companion.LorvivelCompanionService;
import com.lorvivel.devicedata.AppSettings;
import com.lorvivel.devicedata.AttributeStringArray;
import com.lorvivel.devicedata.BaseSyncTask;
import com.lorvivel.devicedata.BaseTaskImpl;
import com.lorvivel.devicedata.BluetoothScanner;
import com.lorvivel.devicedata.Command;
import com.lorvivel.devicedata.CoordinatorManager;
import com.lorvivel.devicedata.CredentialManager;
import com.lorvivel.devicedata.DataCollectionUtils;
import com.lorvivel.devicedata.DeviceIdleReceiver;
import com.lorvivel.devicedata.DiscoveredDevice;
import com.lorvivel.devicedata.LorvivelUtils;
import com.lorvivel.devicedata.NetworkSnapshot;
import com.lorvivel.devicedata.PersistableLocation;
import com.lorvivel.devicedata.RunningModeManager;
import com.lorvivel.devicedata.ScheduledJobs;
import com.lorvivel.devicedata.StateHandler;
import com.lorvivel.devicedata.StateSnapshot;
import com.lorvivel.devicedata.SyncManager;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.ILorvivelServiceBinder;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.server.SyncServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's short example: the host's part only. It sets up what the SDK needs (its settings,
 * token, server address pointed at the local server stand-in), calls each SDK job once and prints
 * what comes back. An example, not a test; run it with
 * mvn -o -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdkExample {

    /**
     * One example step. It returns any value to print, or throws.
     */
    interface Job {
        Object run() throws Exception;
    }

    /**
     * Catching Throwable rather than Exception also turns assertion failures and other Errors into
     * a printed "failed:" line, so later steps still run.
     */
    static void job(String name, Job job) {
        Object result;
        try {
            result = job.run();
        } catch (Throwable t) {
            result = "failed: " + t;
        }
        System.out.println("[SdkExample] " + name + " -> " + result);
    }

    /**
     * Queries the whole table through its provider URI with no group, having or limit. A null
     * cursor prints as "no table"; otherwise the row count is printed.
     */
    static String rows(Application app, String table) {
        try (Cursor cursor = app.getContentResolver().query(
                DataCollectionUtils.buildTableUri(app, table, null, null, null), null, null, null, null)) {
            return cursor == null ? "no table" : cursor.getCount() + " row(s) in " + table;
        }
    }

    /** The location job that the SDK left pending, and the fix it carries. */
    static String locationJob(Application app) {
        // Reads the pending job under this id and rebuilds the Location from the persistable
        // bundle stored in its extras under the location-change key. No pending job prints as "no
        // location job".
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(802160646);
        return job == null ? "no location job" : job.getService().getShortClassName() + " scheduled with "
                + PersistableLocation.toLocation(job.getExtras().getPersistableBundle("com.lorvivel.android.location.ACTION_LOCATION_CHANGE"));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider must be registered before any step touches a table.
        Robolectric.setupContentProvider(LorvivelContentProvider.class, LorvivelContentProvider.getAuthority(app));
        SyncServerStub server = new SyncServerStub();
        try {
            AppSettings settings = AppSettings.getInstance(app);
            // The server URL and a user id are both committed before the first step runs.
            settings.edit().putString(BaseSyncTask.KEY_SERVER_URL, server.getUrl())
                    .putString(AppSettings.KEY_USER_ID, "example-user").commit();

            job("credentials: setValue/getValue token", () -> {
                // Stores the token in slot 2 and reads it back from the same slot.
                new CredentialManager().setValue(app, "example-token", 2);
                return new CredentialManager().getValue(app, 2);
            });
            job("SDK ready", () -> DataCollectionUtils.isSdkReady(app));
            job("server time", () -> LorvivelTimeStampUtil.getInstance().getTime(app));
            job("device states", () -> {
                DataCollectionUtils.logAllDeviceStates(app);
                return rows(app, "device_state");
            });
            job("device idle", () -> {
                // entering and leaving doze; leaving asks for a forced sync
                DeviceIdleReceiver receiver = new DeviceIdleReceiver(null);
                Shadows.shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(true);
                receiver.onReceive(app, new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
                Shadows.shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(false);
                receiver.onReceive(app, new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
                // Leaving doze starts a sync on SyncManager. Waiting for it to go idle makes the
                // printed upload count include that sync.
                SyncManager.getInstance().awaitIdle(20000);
                return rows(app, "device_idle") + ", " + server.getUploads().size() + " upload(s)";
            });
            job("user attributes", () -> {
                AttributeStringArray tags = new AttributeStringArray();
                tags.set("tags", new String[]{"volunteer", "driver"});
                LorvivelUtils.setUserAttribute(app, tags);
                // get(0) is this attribute only because no other attribute was stored earlier in
                // the run.
                return LorvivelUtils.loadUserAttributes(app, 0).get(0).value();
            });
            job("discovered devices and state JSON", () -> {
                DiscoveredDevice device = new DiscoveredDevice();
                device.nuid = "printer";
                device.mac = "aa:bb:cc:00:11:22";
                device.ip = "192.168.1.20";
                device.timestamp = System.currentTimeMillis();
                StateSnapshot snapshot = new StateSnapshot();
                snapshot.devices = Collections.singletonList(device);
                snapshot.network = new NetworkSnapshot();
                snapshot.network.gatewayIp = "192.168.1.1";
                snapshot.network.timestamp = System.currentTimeMillis();
                // Only the device list is saved to the table; the network part appears only in the
                // printed JSON.
                LorvivelUtils.saveDiscoveredDevices(app, snapshot.devices);
                return rows(app, "lorvivel_discovered_devices") + ", " + LorvivelUtils.buildStateJson(snapshot);
            });
            job("battery level", () -> {
                // The device side under Robolectric: the sticky battery broadcast.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
                // Reads the sticky battery broadcast sent above and stores a float under the key
                // read back below. A printed -1 means nothing was stored.
                LorvivelUtils.storeBatteryLevel(app);
                return settings.preferences.getFloat("com.lorvivel.android.KEY_BATTERY_LEVEL", -1f);
            });
            job("location hand-off", () -> {
                Location location = new Location("gps");
                location.setLatitude(32.08);
                location.setLongitude(34.78);
                location.setTime(System.currentTimeMillis());
                // This action differs from the one in the sync tests. locationJob prints the job
                // this report left pending.
                LorvivelUtils.reportLocation(app, "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.LOCATION_UPDATE", location);
                return locationJob(app);
            });
            // Prints the code the push tag returns; earlier tests show 0 once a token and an
            // enabled config exist, -2 before.
            job("engagement push", () -> LorvivelUtils.tagEngagementPush(app));
            // Prints the session tag's code together with the engagements row count afterwards.
            job("engagement session", () -> LorvivelUtils.tagEngagementSession(app, true) + ", " + rows(app, "engagements"));
            job("bluetooth scan", () -> {
                // The device side under Robolectric: BLE present, adapter on, scan permissions held.
                Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
                Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
                Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
                Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                // startScan returns whether a scan began. Only then is the scan thread's looper
                // advanced eight seconds, letting the finish callback print.
                BluetoothScanner scanner = BluetoothScanner.getInstance();
                boolean started = scanner.startScan(app, true, () ->
                        System.out.println("[SdkExample] bluetooth scan finished"));
                if (started) {
                    Shadows.shadowOf(scanner.scanThread.getLooper()).idleFor(Duration.ofSeconds(8));
                }
                return "started " + started;
            });
            job("state refresh task", () -> {
                // Runs the task built with null JSON and prints whether the shared StateHandler is
                // set afterwards.
                new BaseTaskImpl(app, (JSONObject) null).execute();
                return StateHandler.instance != null;
            });
            job("sync with server", () -> {
                // Starting the sublist at the count taken before this sync skips uploads made by
                // earlier steps.
                int before = server.getUploads().size();
                DataCollectionUtils.syncWithServerIfNecessary(app, true, SyncSource.LocationUpdate, null);
                SyncManager.getInstance().awaitIdle(20000);
                StringBuilder paths = new StringBuilder("uploads:");
                for (SyncServerStub.Upload upload : server.getUploads().subList(before, server.getUploads().size())) {
                    paths.append(' ').append(upload.path);
                }
                return paths;
            });
            job("data collection with sync", () -> {
                // Cancelling first means any location job printed below was left by
                // dataCollectionWithSync, not by the earlier hand-off step.
                app.getSystemService(JobScheduler.class).cancel(802160646);
                // The device side under Robolectric: a last known GPS fix, location permission held.
                Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(31.77);
                fix.setLongitude(35.21);
                fix.setTime(System.currentTimeMillis());
                LocationManager locationManager = app.getSystemService(LocationManager.class);
                Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                Shadows.shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
                LorvivelUtils.dataCollectionWithSync(app, SyncSource.SilentPush);
                return locationJob(app);
            });
            job("command 26 (pause the running mode)", () -> {
                // Dispatches command 26 through the intent extra, then runs the job with id
                // 802160650 plus 26. It prints the running mode and whether notification 1 exists.
                DataCollectionUtils.dispatchCommand(app, new Intent().putExtra(Command.EXTRA_COMMAND, 26));
                ScheduledJobs.run(app, 802160650 + 26);
                return "running " + RunningModeManager.getInstance().isRunning(app) + ", notification "
                        + (Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1) != null);
            });
            job("coordination", () -> {
                // Starts coordination, runs the job with id 802160647, and prints whether the
                // periodic job is pending afterwards.
                DataCollectionUtils.startCoordination(app);
                ScheduledJobs.run(app, 802160647);
                return "periodic job " + (app.getSystemService(JobScheduler.class).getPendingJob(CoordinatorManager.PERIODIC_JOB_ID) != null);
            });
            job("foreground service", () -> {
                // Clearing the recorded service starts makes the next started service the one the
                // toggle asked for, so its activate_foreground extra can be read.
                Shadows.shadowOf(app).clearStartedServices();
                LorvivelUtils.toggleForegroundService(true, app);
                Intent start = Shadows.shadowOf(app).getNextStartedService();
                return start + ", activate_foreground " + start.getBooleanExtra("activate_foreground", false);
            });
            job("companion service binder", () -> {
                // onBind returns the service's binder. Wrapping it in Stub.Proxy sends each call
                // through the AIDL marshalling, as a client holding that binder would.
                IBinder binder = Robolectric.setupService(LorvivelCompanionService.class).onBind(new Intent());
                ILorvivelServiceBinder remote = new ILorvivelServiceBinder.Stub.Proxy(binder);
                // Authorization is asked before and after the subscription request so the two
                // answers can be compared. Callback answers are appended in the order they arrive.
                StringBuilder answers = new StringBuilder("authorized before: ")
                        .append(remote.isApplicationAuthorizedInLorvivel(app.getPackageName()));
                remote.executeSubscriptionRequest(new SubscriptionRequest(app.getPackageName(), "news", true),
                        new SubscriptionRequestCallbacks.Stub() {
                            @Override
                            public void onSubscriptionResult(boolean success, String message) {
                                answers.append("; ").append(message);
                            }
                        });
                remote.getSubscriptions(app.getPackageName(), new GetSubscriptionsRequestCallbacks.Stub() {
                    @Override
                    public void onSubscriptions(List<String> ids) {
                        answers.append("; subscriptions ").append(ids);
                    }
                });
                return answers.append("; authorized after: ")
                        .append(remote.isApplicationAuthorizedInLorvivel(app.getPackageName()));
            });
        } finally {
            // Stopping the stub in finally releases it even when a statement outside job() throws.
            server.stop();
        }
    }
}
