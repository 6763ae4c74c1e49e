/*
 * Builds device_state rows holding a state name, value, source and the current time, and saves
 * them one at a time through DataCollectionUtils.insertRow.
 */
package com.lorvivel.devicedata;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.List;

/**
 * Builds and saves device-state rows (table device_state).
 */
public class StateValuesFactory {

    public static final String TABLE_NAME = "device_state";
    private static StateValuesFactory instance;

    public static synchronized StateValuesFactory getInstance() {
        if (instance == null) {
            instance = new StateValuesFactory();
        }
        return instance;
    }

    /**
     * Static, so it needs no instance. The timestamp is taken when the values are built, not when
     * they are saved.
     */
    public static ContentValues create(Context context, String stateName, String value, String source) {
        ContentValues values = new ContentValues();
        values.put("state_name", stateName);
        values.put("value", value);
        values.put("source", source);
        values.put("timestamp", LorvivelTimeStampUtil.getInstance().getTime(context));
        return values;
    }

    public void saveState(Context context, ContentValues values) {
        DataCollectionUtils.insertRow(context, TABLE_NAME, values);
    }

    public void saveStates(Context context, List<ContentValues> valuesList) {
        // Rows are inserted one by one in list order; an empty list saves nothing.
        for (ContentValues values : valuesList) {
            saveState(context, values);
        }
    }
}
