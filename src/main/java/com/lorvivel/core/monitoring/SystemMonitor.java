/*
 * An instance gathers the action, type, info tags, error and start time in public fields while the
 * action runs. Each ending call funnels into store, which stamps the end time and writes one row
 * through DataCollectionUtils.insertRow. Nothing clears the fields after a store, so a second
 * ending call writes another row that carries every info gathered so far.
 */
package com.lorvivel.core.monitoring;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.devicedata.DataCollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows one monitored action from start to its end and stores it as one row of the
 * "system_monitor" table when it ends (finish, complete, report or submit).
 */
public class SystemMonitor {

    public static final String TABLE_NAME = "system_monitor";

    public enum ActionType { BLUETOOTH, LOCATION_ONGOING }

    public enum Info { BT_DISABLED, COMPLETE, DC_INTERVAL, IN_PROCESS, NOT_LOGGED_IN, NO_BT, NO_DATA }

    public MonitorAction action;
    public ActionType type;
    /**
     * Joined with commas into the infos column, in the order they were added.
     */
    public final List<String> infos = new ArrayList<>();
    public String errorMessage;
    public int errorCode;
    public long startTime;
    public long endTime;

    /**
     * Sets startTime; an instance stored without start keeps startTime 0 and a null action and
     * type.
     */
    public void start(Context context, MonitorAction action, ActionType type) {
        this.action = action;
        this.type = type;
        this.startTime = System.currentTimeMillis();
    }

    public void addInfo(Context context, ActionType type, Info info) {
        // Tagged with its type, so BLUETOOTH and NO_BT give "BLUETOOTH:NO_BT", while setError and
        // finish add bare names.
        infos.add(type.name() + ":" + info.name());
    }

    public void setError(String message, int code, Info info) {
        errorMessage = message;
        errorCode = code;
        infos.add(info.name());
    }

    public void finish(Context context, Info... finishInfos) {
        // finish with no arguments adds nothing and just stores.
        for (Info info : finishInfos) {
            infos.add(info.name());
        }
        store(context);
    }

    public void complete(Context context, Info info) {
        finish(context, info);
    }

    public void report(Context context) {
        store(context);
    }

    public void submit(Context context) {
        store(context);
    }

    private void store(Context context) {
        endTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // Enums are stored by name; a null stays SQL NULL.
        values.put("action", action == null ? null : action.name());
        values.put("type", type == null ? null : type.name());
        // For example, [BLUETOOTH:BT_DISABLED, COMPLETE] becomes "BLUETOOTH:BT_DISABLED,COMPLETE",
        // and an empty list becomes an empty string.
        values.put("infos", String.join(",", infos));
        values.put("error_message", errorMessage);
        // Stays 0 when setError was never called.
        values.put("error_code", errorCode);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        DataCollectionUtils.insertRow(context, TABLE_NAME, values);
    }
}
