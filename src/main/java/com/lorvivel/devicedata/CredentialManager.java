package com.lorvivel.devicedata;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Keeps the int-keyed values (1 Firebase token, 2 token, 3 app secret) in SecretStore, with
 * AppSettings as the fallback source.
 */
public class CredentialManager {

    /**
     * Stored values are raw while the database check fails and encrypted otherwise, mirroring
     * setValue. An empty result falls back to AppSettings.
     */
    public String getValue(Context context, int key) {
        if (SecretStore.instance == null) {
            SecretStore.instance = new SecretStore();
        }
        String value = SecretStore.instance.getValue(context, key);

        if (!TextUtils.isEmpty(value)) {
            if (isDatabaseMissing(context)) {
                return value;
            } else {
                value = CipherHelper.getInstance(context).decrypt(value);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }

        return getValueFromSource(context, key);
    }

    /**
     * Unknown keys return null.
     */
    public final String getValueFromSource(Context context, int key) {
        String value;
        switch (key) {
            case 2:
                value = AppSettings.getInstance(context).getToken();
                break;
            case 1:
                value = AppSettings.getInstance(context).getFirebaseToken();
                break;
            case 3:
                AppSettings appSettings = AppSettings.getInstance(context);
                String secret = appSettings.preferences.getString("KEY_APP_SECRET", null);
                value = appSettings.cipher.decrypt(secret);
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    /**
     * Empty values are ignored. AppSettings is always written. SecretStore is written only while
     * data collection is enabled.
     */
    public void setValue(Context context, @NonNull String value, int key) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        switch (key) {
            case 3:
                AppSettings.getInstance(context).setAppSecret(value);
                break;
            case 2:
                AppSettings.getInstance(context).setToken(value);
                break;
            case 1:
                AppSettings appSettings = AppSettings.getInstance(context);
                String secret = appSettings.cipher.encrypt(value);
                // commit writes synchronously, so the token is on disk before returning.
                appSettings.preferences.edit().putString("KEY_FIREBASE_TOKEN", secret).commit();
                break;
            default:
                break;
        }

        if (DataCollectionUtils.isDataCollectionEnabled(context)) {
            String storedValue;
            // Must match getValue: raw while the database check fails, encrypted otherwise.
            if (isDatabaseMissing(context)) {
                storedValue = value;
            } else {
                storedValue = CipherHelper.getInstance(context).encrypt(value);
            }
            SecretStore.getInstance().setValue(context, storedValue, key);
        }
    }

    /**
     * Is the database missing or corrupted.
     *
     * @return True if the database file is not a SQLite database or cannot be checked.
     */
    public final boolean isDatabaseMissing(Context context) {
        try {
            // use the application context to get the path of the database
            Context appContext = context.getApplicationContext();
            String path = appContext.getDatabasePath("lorvivel_db.db").getPath();
            return !DataCollectionUtils.isSqliteDatabase(path);
        } catch (Exception ignore) {
            // Any failure counts as missing, so values are then stored and read unencrypted.
            return true;
        }
    }
}
