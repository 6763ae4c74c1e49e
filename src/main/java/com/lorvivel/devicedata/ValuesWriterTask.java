/*
 * A Runnable that saves one device_state row through StateValuesFactory.saveState, so the write
 * happens on whatever thread runs it.
 */
package com.lorvivel.devicedata;

import android.content.ContentValues;
import android.content.Context;

/**
 * Saves one device-state row when run.
 */
public class ValuesWriterTask implements Runnable {

    private final Context context;
    private final ContentValues values;

    public ValuesWriterTask(Context context, ContentValues values) {
        this.context = context;
        this.values = values;
    }

    @Override
    public void run() {
        StateValuesFactory.getInstance().saveState(context, values);
    }
}
