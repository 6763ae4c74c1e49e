/*
 * Writes one debug log line in the data category, of the state type, naming the collection that
 * started.
 */
package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * Logs the start of a data collection.
 */
public class CollectionStateLogger {

    public static void logStart(Context context, String collection) {
        Logger.write(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.STATE,
                "CollectionStateLogger", "logStart()", "Collection started: " + collection);
    }
}
