// Stand-in for the push SDK's com.pushwoosh.internal.platform.AndroidPlatformModule (not
// available): hands out the push SDK's Context and system managers; k() is the AudioManager.
// Nothing in this app starts the push SDK, so it has no Context: getContext() and k() give null.
package com.pushwoosh.internal.platform;

import android.content.Context;
import android.media.AudioManager;

public class AndroidPlatformModule {
    private static final ManagerProvider PROVIDER = new ManagerProvider();

    public static ManagerProvider getManagerProvider() {
        return PROVIDER;
    }

    public static class ManagerProvider {
        public Context getContext() {
            return null;
        }

        public AudioManager k() {
            return null;
        }
    }
}
