/*
 * Robolectric tests of the command and collection flow. Commands pass through
 * DataCollectionUtils.dispatchCommand or executeCommand. Scheduled work is run through
 * ScheduledJobs.run, which starts the pending job's service and waits for it to finish. The tests
 * cover: running-mode resume and its notification toggle; unknown codes; command prepare and
 * execute order while offline; coordinator start and stop; the sensor state alert;
 * foreground-service toggling; and periodic collection gated by config and by the SDK clock.
 */
package com.lorvivel.devicedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.android.service.RunningModeService;
import com.lorvivel.dashboard.activity.TransparentPermissionActivity;
import com.lorvivel.resources.sensors.SensorType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdkCommandTest {

    /**
     * Robolectric supplies a fresh application for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void dispatchedCommand28ReachesTheJobAndResumesRunningMode() throws Exception {
        // Sets running mode off first, so that command 28's effect can be seen.
        RunningModeManager.getInstance().setRunningMode(app, 1L, false);
        DataCollectionUtils.dispatchCommand(app, new Intent().putExtra(Command.EXTRA_COMMAND, 28));
        // Runs the job the dispatch scheduled for command 28 and waits for its work to finish.
        ScheduledJobs.run(app, 802160650 + 28);
        assertTrue(RunningModeManager.getInstance().isRunning(app));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Applies the notification's RemoteViews to a real view, so its text and button can be
        // read and clicked.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(com.lorvivel.standalonesdk.R.string.running_mode_notification_desc_stop),
                ((TextView) shown.findViewById(com.lorvivel.standalonesdk.R.id.txtRunningModeDescription)).getText().toString());

        // a tap on the button runs the running-mode service, which toggles the mode back
        shown.findViewById(com.lorvivel.standalonesdk.R.id.btnSetRunningMode).performClick();
        // Runs the main-looper work left by the click, which records the service start read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toggle = shadowOf(app).getNextStartedService();
        // Starts the recorded intent by hand, because Robolectric only records service starts.
        Robolectric.buildService(RunningModeService.class, toggle).create().startCommand(0, 1);
        // The toggle finishes off the test thread, so this polls for up to 3 s (150 × 20 ms).
        for (int i = 0; i < 150 && RunningModeManager.getInstance().isRunning(app); i++) {
            Thread.sleep(20);
        }
        assertFalse(RunningModeManager.getInstance().isRunning(app));
    }

    @Test
    public void unknownCodeSchedulesNothing() {
        DataCollectionUtils.dispatchCommand(app, new Intent().putExtra(Command.EXTRA_COMMAND, 99));
        // Code 99 leaves no pending job.
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
    }

    /**
     * Records which lifecycle calls reach it. It always asks to prepare and always requires a
     * network.
     */
    static class Probe extends Command {
        final List<String> calls = new ArrayList<>();
        final boolean immediate;

        Probe(Context context, boolean immediate) {
            super(context, new JSONObject());
            this.immediate = immediate;
        }

        @Override
        public boolean shouldExecuteImmediately() {
            return immediate;
        }

        @Override
        public boolean shouldPrepare() {
            return true;
        }

        @Override
        public void prepare() {
            calls.add("prepare");
        }

        @Override
        public boolean requiresNetwork() {
            return true;
        }

        @Override
        public void execute() {
            calls.add("execute");
        }
    }

    @Test
    public void executeCommandOrderImmediatePrepareNetworkPending() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Probe immediate = new Probe(app, true);
        DataCollectionUtils.executeCommand(app, immediate);
        // An immediate command runs execute alone: there is no prepare, and it does not wait for
        // the missing network.
        assertEquals("[execute]", immediate.calls.toString());

        Probe offline = new Probe(app, false);
        DataCollectionUtils.executeCommand(app, offline);
        // A non-immediate command prepares and then waits while offline.
        assertEquals("[prepare]", offline.calls.toString());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast releases the waiting command. execute then runs off the test
        // thread, so the loop polls for up to 1 s.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && offline.calls.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals("[prepare, execute]", offline.calls.toString());
    }

    @Test
    public void coordinatorStartsAndStopsThePeriodicCollection() throws Exception {
        DataCollectionUtils.startCoordination(app);
        // Running the job started by startCoordination leaves a periodic job scheduled and starts
        // DeviceIdleService.
        ScheduledJobs.run(app, 802160647);
        assertTrue(scheduler().getPendingJob(CoordinatorManager.PERIODIC_JOB_ID).isPeriodic());
        assertEquals(DeviceIdleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the server's command 24 stops it
        DataCollectionUtils.dispatchCommand(app, new Intent().putExtra(Command.EXTRA_COMMAND, 24));
        // Command 24's job cancels the periodic job and stops the same service.
        ScheduledJobs.run(app, 802160650 + 24);
        assertEquals(null, scheduler().getPendingJob(CoordinatorManager.PERIODIC_JOB_ID));
        assertEquals(DeviceIdleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sensorOffPostsStateAlertOnceAndRemoveCancelsIt() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Wi-Fi turned off. Running job 802160649 posts a notification whose id is
        // SensorType.wifi.id.
        com.lorvivel.android.statealert.SensorsManager.getInstance().broadcastSensorState(app, SensorType.wifi, false);
        JobInfo job = ScheduledJobs.run(app, 802160649);
        // its tap opens TransparentPermissionActivity, which opens the Wi-Fi setting and finishes
        Intent tap = shadowOf(shadowOf(nm).getNotification(SensorType.wifi.id).contentIntent).getSavedIntent();
        // Building the activity from the tap's saved intent must open the Wi-Fi settings screen
        // and finish.
        TransparentPermissionActivity activity = Robolectric.buildActivity(TransparentPermissionActivity.class, tap).create().get();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        // The job's extras carry the Sensor state-alert ordinal.
        assertEquals(Consts.LorvivelStateAlert.Sensor.ordinal(), job.getExtras().getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT"));
        nm.cancelAll();
        // With the state unchanged, a second run posts nothing, so the alert is not shown again
        // after it is dismissed.
        ScheduledJobs.run(app, 802160649);
        assertEquals(0, shadowOf(nm).size());

        com.lorvivel.android.statealert.SensorsManager.getInstance().broadcastSensorState(app, SensorType.wifi, false);
        ScheduledJobs.run(app, 802160649);
        // Wi-Fi on again: this run must remove the alert posted by the run just before.
        com.lorvivel.android.statealert.SensorsManager.getInstance().broadcastSensorState(app, SensorType.wifi, true);
        ScheduledJobs.run(app, 802160649);
        assertEquals(null, shadowOf(nm).getNotification(SensorType.wifi.id));
    }

    @Test
    public void foregroundServiceToggleStartsAndStopsIt() throws Exception {
        // Both calls start the same service. The extra activate_foreground carries the requested
        // state.
        LorvivelUtils.toggleForegroundService(true, app);
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra("activate_foreground", false));
        LorvivelUtils.toggleForegroundService(false, app);
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("activate_foreground", true));
        // Counts device_state rows for foregroundFeature. The two rows are written off the test
        // thread, so the loop polls for up to 2 s.
        QueryParams.QueryBuilder query = new QueryParams.QueryBuilder("device_state");
        query.selection = "state_name = ?";
        query.selectionArgs = new String[]{"foregroundFeature"};
        int rows = 0;
        for (int i = 0; i < 100 && rows < 2; i++) {
            Thread.sleep(20);
            android.database.Cursor cursor = DataCollectionUtils.queryTable(app, query.build());
            rows = cursor.getCount();
            cursor.close();
        }
        assertEquals(2, rows);
    }

    @Test
    public void coordinatorRoundCollectsOnlyWithCollectionOnAndOnTheSdkClock() throws Exception {
        // the server's clock is 5 days behind the device's
        long serverSeconds = System.currentTimeMillis() / 1000L - 5 * 86400L;
        // Puts the SDK clock five days behind the device. That is beyond the three-day threshold
        // that SdkFoundationTest shows is kept.
        com.lorvivel.sdk.util.LorvivelTimeStampUtil.getInstance().setTime(app, serverSeconds, true);
        // Sync is off and collection is disabled, so the first round must write nothing.
        AppSettings.getInstance(app).preferences.edit().putBoolean(AppSettings.KEY_SYNC_ENABLED, false)
                .putString(AppSettings.KEY_CONFIG, "{\"enabled\":false}").commit();
        CoordinatorManager.getInstance().start(app);
        ScheduledJobs.run(app, CoordinatorManager.PERIODIC_JOB_ID);
        assertEquals(0, DataCollectionUtils.countTableRows(app, "device_state"));

        // Enabling collection lets the next round write device_state rows.
        AppSettings.getInstance(app).preferences.edit().putString(AppSettings.KEY_CONFIG, "{\"enabled\":true}").commit();
        ScheduledJobs.run(app, CoordinatorManager.PERIODIC_JOB_ID);
        long rows = DataCollectionUtils.countTableRows(app, "device_state");
        assertTrue(rows > 0);
        // 16 minutes later on the SDK's clock the next round collects again
        com.lorvivel.sdk.util.LorvivelTimeStampUtil.getInstance().setTime(app, serverSeconds + 16 * 60, true);
        // Only the SDK clock moves, by 16 minutes, while the device clock barely changes. A new
        // collection here shows the round's timing follows the SDK clock.
        ScheduledJobs.run(app, CoordinatorManager.PERIODIC_JOB_ID);
        assertTrue(DataCollectionUtils.countTableRows(app, "device_state") > rows);
    }
}
