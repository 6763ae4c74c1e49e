// Stand-in for the push SDK's com.pushwoosh.internal.platform.AndroidPlatformModule (not
// available): hands out system managers from the push SDK's Context; k() is the AudioManager.
// Nothing in this app starts the push SDK, so no Context is set: getContext() and k() give null.
package com.pushwoosh.internal.platform;

import android.content.Context;
import android.media.AudioManager;

public class AndroidPlatformModule {
    private static final ManagerProvider PROVIDER = new ManagerProvider();

    public static ManagerProvider getManagerProvider() {
        return PROVIDER;
    }

    public static class ManagerProvider {
        private Context context;

        public Context getContext() {
            return context;
        }

        public AudioManager k() {
            return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }
}
