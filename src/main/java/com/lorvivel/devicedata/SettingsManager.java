package com.lorvivel.devicedata;

import android.content.Context;

/**
 * The name DataCollectionUtils uses for the SDK's settings store: the same object as AppSettings.
 */
public class SettingsManager extends AppSettings {

    SettingsManager(Context context) {
        super(context);
    }

    public static SettingsManager getInstance(Context context) {
        return (SettingsManager) AppSettings.getInstance(context);
    }
}
