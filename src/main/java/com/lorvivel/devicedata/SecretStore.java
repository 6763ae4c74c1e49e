/*
 * Reads and writes strings in a private preferences file named lorvivel_secret_store, keyed by the
 * decimal text of an int key, so key 7 is stored under "7".
 */
package com.lorvivel.devicedata;

import android.content.Context;

/**
 * Keeps the SDK's credentials by int key in the SDK's own private preferences file.
 */
public class SecretStore {

    public static SecretStore instance;

    public SecretStore() {
    }

    public static synchronized SecretStore getInstance() {
        if (instance == null) {
            instance = new SecretStore();
        }
        return instance;
    }

    public String getValue(Context context, int key) {
        // Returns null when the key was never written.
        return context.getApplicationContext().getSharedPreferences("lorvivel_secret_store", Context.MODE_PRIVATE)
                .getString(String.valueOf(key), null);
    }

    public void setValue(Context context, String value, int key) {
        // commit writes synchronously, so the value is on disk when the call returns, and the
        // calling thread waits until then.
        context.getApplicationContext().getSharedPreferences("lorvivel_secret_store", Context.MODE_PRIVATE)
                .edit().putString(String.valueOf(key), value).commit();
    }
}
