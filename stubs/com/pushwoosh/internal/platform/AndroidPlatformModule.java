// Stand-in for the push SDK's com.pushwoosh.internal.platform.AndroidPlatformModule (not
// available): the push SDK starts it with the app's Context through init(); it hands out that
// Context and system managers; k() is the AudioManager. Both are null before init().
package com.pushwoosh.internal.platform;

import android.content.Context;
import android.media.AudioManager;

public class AndroidPlatformModule {
    private static final ManagerProvider PROVIDER = new ManagerProvider();

    public static void init(Context context) {
        PROVIDER.context = context.getApplicationContext();
    }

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
