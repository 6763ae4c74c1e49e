/*
 * Writes LED, sound and vibration settings straight into a Notification's public fields and flags,
 * as an implementation of d. Whether it vibrates depends on the device ringer mode read through
 * the audio manager. The two channel-related methods change nothing, and the importance check
 * accepts any input.
 */
package com.pushwoosh.notification.b;

import android.app.Notification;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.notification.VibrateType;

@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class e implements d {
    @Override
    public void a(Notification notification, int color, int ledOnMS, int ledOffMS) {
        notification.ledARGB = color;
        // Without FLAG_SHOW_LIGHTS the color and timings set here are not used for the LED.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = ledOnMS;
        notification.ledOffMS = ledOffMS;
    }

    @Override
    public void a(Notification notification, Uri sound, boolean force) {
        notification.sound = sound;
        // With force, DEFAULT_SOUND is also added to defaults, which asks the system to play its
        // default sound.
        if (force)
            notification.defaults |= Notification.DEFAULT_SOUND;
    }

    @Override
    public void a(Notification notification, VibrateType vibrateType, boolean force) {
        AudioManager audioManager = AndroidPlatformModule.getManagerProvider().k();
        // Without an audio manager the vibrate default is never added, even when force is true.
        if (audioManager == null)
            return;
        // Vibration is added when forced, when the type is ALWAYS, or when the ringer is in
        // vibrate mode and the type is DEFAULT_MODE. In each case
        // com.pushwoosh.internal.utils.f.a() must also return true. Example: normal ringer mode,
        // DEFAULT_MODE and no force add nothing.
        if ((force
                || vibrateType == VibrateType.ALWAYS
                || (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && vibrateType == VibrateType.DEFAULT_MODE))
                && com.pushwoosh.internal.utils.f.a()) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    /**
     * No-op: no channel is created or changed in this implementation.
     */
    @Override
    public void a(String channelId, String importance, PushMessage pushMessage) {

    }

    @Override
    public boolean a(String importance) {
        // Returns true for every importance string, null included.
        return true;
    }
}
