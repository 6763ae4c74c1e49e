package com.lorvivel.devicedata;

import android.content.Context;

/**
 * One upload: where it goes, how many rows it carries and the task that hears the answer.
 */
public class SyncRequest {
    public final Context context;
    public final String url;
    public final int count;
    public final BaseSyncTask task;

    public SyncRequest(Context context, String url, int count, BaseSyncTask task) {
        this.context = context;
        this.url = url;
        this.count = count;
        this.task = task;
    }
}
