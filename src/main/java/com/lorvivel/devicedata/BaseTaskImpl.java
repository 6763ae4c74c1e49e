package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that refreshes StateHandler. It runs synchronously, is never retried and cannot be
 * cancelled.
 */
public class BaseTaskImpl extends BaseTask {

    public BaseTaskImpl(Context context, Intent intent) {
        super(context, intent);
    }

    public BaseTaskImpl(Context context, JSONObject tag) {
        super(context, tag);

    }

    @Override
    public void onStop() {

    }

    @Override
    public void execute() {
        Context appContext = context.getApplicationContext();
        if (StateHandler.instance == null) {
            // Created with the application context, so the shared handler does not hold a
            // short-lived context.
            StateHandler.instance = new StateHandler(appContext);
        }
        StateHandler.instance.update(null);
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    /**
     * No task-specific fields to read.
     */
    @Override
    public void parse(JSONObject jsonObject) throws JSONException {

    }
}
