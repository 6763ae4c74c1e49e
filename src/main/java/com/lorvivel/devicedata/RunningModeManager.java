/*
 * Stores whether collection runs, and when that was set, in a private preferences file reached
 * through the application context. The singleton holds no state of its own, so every call reads or
 * writes the file.
 */
package com.lorvivel.devicedata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the running mode (collection on or paused) and the time it was set.
 */
public class RunningModeManager {
    public static final String PREFS = "lorvivel_running_mode";
    private static RunningModeManager instance;

    public static synchronized RunningModeManager getInstance() {
        if (instance == null) {
            instance = new RunningModeManager();
        }
        return instance;
    }

    public void setRunningMode(Context context, long time, boolean running) {
        // apply writes in the background. The time is saved with the flag, but nothing in this
        // class reads it back.
        prefs(context).edit().putBoolean("running", running).putLong("time", time).apply();
    }

    public boolean isRunning(Context context) {
        // Defaults to running when no mode was ever saved.
        return prefs(context).getBoolean("running", true);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
