/*
 * Base for units of work built either from an Intent or from JSON, where the JSON constructor
 * calls the subclass's parse. Subclasses report through the flags whether the work is synchronous,
 * retryable or cancelable.
 */
package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A unit of SDK work, built from an Intent or from its JSON form.
 */
public abstract class BaseTask {

    public Context context;
    public Intent intent;

    public BaseTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public BaseTask(Context context, JSONObject json) {
        this.context = context;
        // A null JSON skips parse; a parse error is printed and swallowed, leaving whatever fields
        // parse set. Intent stays null on this path.
        if (json != null) {
            try {
                parse(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void onStop();

    public abstract void execute();

    public abstract boolean isSynchronous();

    public abstract boolean isRetryable();

    public abstract boolean isCancelable();

    public abstract void parse(JSONObject json) throws JSONException;
}
