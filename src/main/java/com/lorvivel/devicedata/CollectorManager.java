/*
 * Stores a collection state number and the time it was set in its own preferences file, taking the
 * time from the SDK's time source.
 */
package com.lorvivel.devicedata;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

/**
 * Keeps the collection state: 0 idle, 1 device states being collected, 2 a location being
 * handled; with the time it was set.
 */
public class CollectorManager {
    public static final String PREFS = "lorvivel_collector";
    private static CollectorManager instance;

    /**
     * The instance has no fields; setState is static and works without it.
     */
    public static synchronized CollectorManager getInstance(Context context) {
        if (instance == null) {
            instance = new CollectorManager();
        }
        return instance;
    }

    public void start(Context context) {
        setState(context, 1);
    }

    public static void setState(Context context, int state) {
        // Uses the application context, so every caller writes the same file.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit().putInt("state", state)
                .putLong("state_time", LorvivelTimeStampUtil.getInstance().getTime(context)).apply();
    }
}
