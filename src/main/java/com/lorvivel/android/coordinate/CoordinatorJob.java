/*
 * Both kinds of work run on a newly started thread so onStartJob can return at once, and the job
 * stays open until that thread calls jobFinished.
 */
package com.lorvivel.android.coordinate;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.lorvivel.devicedata.CoordinatorManager;
import com.lorvivel.devicedata.DataCollectionUtils;

/**
 * Starts or stops the coordinator from "com.lorvivel.COORDINATION_ACTION"; as the periodic job it
 * runs one collection round.
 */
public class CoordinatorJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final PersistableBundle extras = params.getExtras();
        // Both flags default to false, so extras without the periodic flag take the start/stop
        // branch, and there a missing COORDINATION_ACTION flag means stop.
        new Thread(() -> {
            if (extras.getBoolean(CoordinatorManager.EXTRA_PERIODIC_RUN, false)) {
                CoordinatorManager.getInstance().runCollection(getApplicationContext());
            } else {
                DataCollectionUtils.startCoordinator(getApplicationContext(),
                        extras.getBoolean("com.lorvivel.COORDINATION_ACTION", false));
            }
            // Reached after either branch returns; false tells the scheduler not to reschedule
            // this run.
            jobFinished(params, false);
        }).start();
        // true tells the scheduler the work goes on in the thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a job the system stops early is not rescheduled.
        return false;
    }
}
