package com.lorvivel.devicedata;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import org.robolectric.Robolectric;

/** Runs a scheduled job as the system does: its own JobService, started with the job's extras. */
public final class ScheduledJobs {

    /** Starts the pending job with this id, waits until its work has finished and returns the job. */
    public static JobInfo run(Context context, int id) throws Exception {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(id);
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                .asSubclass(JobService.class)).create().get();
        if (service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0,
                false, false, false, null, null, null))) {
            for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
                Thread.sleep(20);
            }
        }
        return job;
    }
}
