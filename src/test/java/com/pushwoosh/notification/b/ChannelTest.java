/*
 * Robolectric tests that pin down the results of the package helpers c, a and e for set-ups built
 * here. The set-ups are channels registered with a chosen importance and with or without sound,
 * channel names with irregular spacing, and fresh Notifications under different ringer modes and
 * VIBRATE permission states. Each helper call is checked only against the expected value for its
 * set-up.
 */
package com.pushwoosh.notification.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.notification.VibrateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChannelTest {

    /**
     * Builds a channel with the id and name the assertions expect, registers it, and returns c.a's
     * value for the manager afterwards. Every call uses the same id, so the four checks below run
     * in the written order against one channel that is registered again each time.
     */
    private static int state(NotificationManager manager, int importance, boolean sound) {
        NotificationChannel channel = new NotificationChannel("pushwoosh_push_notification", "Push notification", importance);
        // Passing null for both the sound and the audio attributes leaves the channel silent; a
        // new channel otherwise carries the platform's default notification sound.
        if (!sound) {
            channel.setSound(null, null);
        }
        manager.createNotificationChannel(channel);
        return c.a(manager);
    }

    @Test
    public void channelStateFollowsPushChannel() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With no channel registered yet, the expected value equals the one for a
        // default-importance channel with sound.
        assertEquals(6, c.a(manager));
        assertEquals(6, state(manager, NotificationManager.IMPORTANCE_DEFAULT, true));
        assertEquals(4, state(manager, NotificationManager.IMPORTANCE_LOW, true));
        assertEquals(4, state(manager, NotificationManager.IMPORTANCE_HIGH, false));
        assertEquals(0, state(manager, NotificationManager.IMPORTANCE_NONE, true));
    }

    @Test
    public void channelIdIsNormalisedOnce() {
        // The expected id is the same whether or not the name has extra spaces. Feeding an id back
        // in must leave it unchanged.
        assertEquals("pushwoosh_push_notification", a.a("  Push   notification "));
        assertEquals("pushwoosh_push_notification", a.a(a.a("Push notification")));
    }

    /**
     * A fresh Notification starts with defaults at 0, so a set DEFAULT_VIBRATE bit can only come
     * from e's call.
     */
    private static boolean vibrates(VibrateType type, boolean force) {
        Notification notification = new Notification();
        new e().a(notification, type, force);
        return (notification.defaults & Notification.DEFAULT_VIBRATE) != 0;
    }

    @Test
    public void vibrationWhenForcedAlwaysOrRingerOnVibrateWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidPlatformModule.init(app);
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Under a normal ringer, vibration is expected only when it is forced or the type is
        // ALWAYS; unforced DEFAULT_MODE stays off.
        assertTrue(vibrates(VibrateType.DEFAULT_MODE, true));
        assertTrue(vibrates(VibrateType.ALWAYS, false));
        assertFalse(vibrates(VibrateType.DEFAULT_MODE, false));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(vibrates(VibrateType.DEFAULT_MODE, false));
        // With VIBRATE denied, even ALWAYS with force set is expected not to vibrate, so the
        // permission outranks both flags.
        shadowOf(app).denyPermissions(Manifest.permission.VIBRATE);
        assertFalse(vibrates(VibrateType.ALWAYS, true));
    }
}
