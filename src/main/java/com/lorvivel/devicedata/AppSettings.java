/*
 * Wraps one private SharedPreferences file and the AES helper, giving typed reads and writes for
 * the config, filter, token, user id, switches, pending-alert flag and per-type last sync times.
 * Writes go through apply, so they return before reaching disk. The Firebase token is decrypted on
 * read and the app secret is encrypted on write. Callers reach the object through getInstance,
 * which caches one instance per application context.
 */
package com.lorvivel.devicedata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one settings store. SettingsManager is a second name for the same object.
 */
public class AppSettings {

    public static final String PREFS_NAME = "lorvivel_sdk_settings";
    public static final String KEY_CONFIG = "KEY_CONFIG";
    public static final String KEY_FILTERS = "KEY_FILTERS";
    public static final String KEY_TOKEN = "KEY_TOKEN";
    public static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String KEY_ENABLED = "KEY_ENABLED";
    public static final String KEY_SYNC_ENABLED = "KEY_SYNC_ENABLED";
    public static final String KEY_PENDING_STATE_ALERT = "KEY_PENDING_STATE_ALERT";
    public static final String KEY_LAST_SYNC_PREFIX = "KEY_LAST_SYNC_";

    /**
     * Typed as SettingsManager, because getInstance builds that class and hands it back as
     * AppSettings.
     */
    private static SettingsManager instance;

    public final SharedPreferences preferences;
    public final CipherHelper cipher;
    final Context context;

    AppSettings(Context context) {
        this.context = appContextOf(context);
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.cipher = CipherHelper.getInstance(this.context);
    }

    public static synchronized AppSettings getInstance(Context context) {
        // A cached instance made for a different application context is replaced, so the returned
        // object's prefs and cipher match the caller's application context.
        if (instance == null || instance.context != appContextOf(context)) {
            instance = new SettingsManager(context);
        }
        return instance;
    }

    static Context appContextOf(Context context) {
        // Falls back to the given context itself when getApplicationContext returns null.
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    /** The remote configuration the server handed over, stored as JSON. */
    public Config getConfig() {
        // With no stored config the Config is built from null.
        return new Config(preferences.getString(KEY_CONFIG, null));
    }

    /** The remote filter ("collector black list"), stored as JSON. */
    public String getFilterConfig() {
        return preferences.getString(KEY_FILTERS, null);
    }

    public String getFilters() {
        return getFilterConfig();
    }

    /** The local SDK switch. */
    public boolean isEnabled() {
        // Both switches default to true, so a fresh install counts as enabled and syncing until a
        // value is written.
        return preferences.getBoolean(KEY_ENABLED, true);
    }

    /** The remote kill switch, the same answer LorvivelUtils.isDataCollectionEnabled gives. */
    public boolean isDataCollectionEnabled() {
        // Builds a fresh DataCollectionConfig from the stored config on each call, so a config
        // saved from a sync reply takes effect at once.
        return new DataCollectionConfig(getConfig(), context).isEnabled();
    }

    public boolean isSyncEnabled() {
        return preferences.getBoolean(KEY_SYNC_ENABLED, true);
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    public long getLastSyncTime(String syncTypeName) {
        // Each sync type has its own key; type name X uses KEY_LAST_SYNC_X. A stored 0 means never
        // synced, which lets the interval check pass.
        return preferences.getLong(KEY_LAST_SYNC_PREFIX + syncTypeName, 0L);
    }

    public void setLastSyncTime(String syncTypeName, long time) {
        preferences.edit().putLong(KEY_LAST_SYNC_PREFIX + syncTypeName, time).apply();
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getFirebaseToken() {
        // Null when no token is stored or when it cannot be decrypted with this install's key.
        return cipher.decrypt(preferences.getString("KEY_FIREBASE_TOKEN", null));
    }

    public void setAppSecret(String appSecret) {
        // A null secret or a failed encryption yields null, and putString with null removes the
        // entry.
        preferences.edit().putString("KEY_APP_SECRET", cipher.encrypt(appSecret)).apply();
    }

    public boolean hasPendingStateAlert() {
        return preferences.getBoolean(KEY_PENDING_STATE_ALERT, false);
    }

    public void setPendingStateAlert(boolean pending) {
        preferences.edit().putBoolean(KEY_PENDING_STATE_ALERT, pending).apply();
    }
}
