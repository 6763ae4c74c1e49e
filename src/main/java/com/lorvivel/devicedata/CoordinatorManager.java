package com.lorvivel.devicedata;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.lorvivel.android.coordinate.CoordinatorJob;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * The SDK's periodic collection: a periodic CoordinatorJob that logs the device states when their
 * interval has passed and runs the scheduled sync, while the running mode is on. DeviceIdleService,
 * which records doze and power-save changes, runs while the coordinator does.
 */
public class CoordinatorManager {
    public static final int PERIODIC_JOB_ID = 802160648;
    public static final String EXTRA_PERIODIC_RUN = "com.lorvivel.COORDINATION_PERIODIC_RUN";
    public static final long PERIOD_MS = 15 * 60 * 1000L;
    private static CoordinatorManager instance;

    public static synchronized CoordinatorManager getInstance() {
        if (instance == null) {
            instance = new CoordinatorManager();
        }
        return instance;
    }

    public void start(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(EXTRA_PERIODIC_RUN, true);
        JobInfo.Builder builder = new JobInfo.Builder(PERIODIC_JOB_ID,
                new ComponentName(context.getApplicationContext(), CoordinatorJob.class));
        builder.setPeriodic(PERIOD_MS);
        builder.setExtras(extras);
        jobScheduler.schedule(builder.build());
        context.startService(new Intent(context, DeviceIdleService.class));
    }

    public void stop(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(PERIODIC_JOB_ID);
        }
        context.stopService(new Intent(context, DeviceIdleService.class));
    }

    /** One periodic round; runs on the caller's (worker) thread. */
    public void runCollection(Context context) {
        if (!RunningModeManager.getInstance().isRunning(context)) {
            return;
        }
        if (DataCollectionUtils.isDataCollectionEnabled(context)
                && DataCollectionUtils.hasIntervalPassed(context, "KEY_LOG_DEVICE_STATE", PERIOD_MS)) {
            DataCollectionUtils.logAllDeviceStates(context);
        }
        SyncManager.getInstance().sync(context, false, SyncSource.ScheduledSync, SyncType.values());
    }
}
