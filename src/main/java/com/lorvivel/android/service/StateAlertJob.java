/*
 * Works synchronously on the main thread and returns false, so the job ends as soon as onStartJob
 * returns.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.lorvivel.devicedata.DataCollectionUtils;

/**
 * Shows (or removes) the state-alert notification its extras describe.
 */
public class StateAlertJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // The PersistableBundle extras are copied into a Bundle, the same type StateAlertService
        // passes from its intent.
        DataCollectionUtils.showStateAlertNotification(getApplicationContext(), new Bundle(params.getExtras()));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
