/*
 * The command comes as JSON text in the job extras. Parsing and running it both happen on a new
 * thread, and the job is released when that thread ends.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.devicedata.Command;
import com.lorvivel.devicedata.DataCollectionUtils;

import org.json.JSONObject;

/**
 * Rebuilds a dispatched command from "EXTRA_COMMAND" and runs it off the main thread.
 */
public class CommandJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final String json = params.getExtras().getString("EXTRA_COMMAND");
        new Thread(() -> {
            try {
                Command command = DataCollectionUtils.createCommandFromJson(getApplicationContext(), new JSONObject(json));
                DataCollectionUtils.executeCommand(getApplicationContext(), command);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // false: a failed command is not retried.
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
