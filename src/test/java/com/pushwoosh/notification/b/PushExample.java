package com.pushwoosh.notification.b;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.notification.VibrateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The push classes' short example: the push SDK's part only. It starts the platform module with
 * the app's Context, takes channel name, id and importance from a for two messages, creates the
 * channel, asks c for its state and has e put lights, sound and vibration on a Notification.
 * An example, not a test; run it with
 * mvn -o -q test -Dtest=PushExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushExample {

    static void print(String name, Object result) {
        System.out.println("[PushExample] " + name + " -> " + result);
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidPlatformModule.init(app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        print("channel state before any channel", c.a(manager));

        Bundle withChannel = new Bundle();
        withChannel.putString(com.pushwoosh.notification.c.KEY_CHANNEL, "Daily survey");
        withChannel.putInt("pw_priority", -1);
        Bundle withoutChannel = new Bundle();
        withoutChannel.putInt("pw_priority", 1);
        for (Bundle payload : new Bundle[]{withChannel, withoutChannel}) {
            PushMessage message = new PushMessage(payload);
            String name = a.a(message);
            String id = a.a(name);
            int importance = a.b(message);
            manager.createNotificationChannel(new NotificationChannel(id, name, importance));
            print("message " + payload, "channel name " + name + ", id " + id + ", importance " + importance);
        }
        print("channel state", c.a(manager));

        // The device side under Robolectric: VIBRATE held, ringer on vibrate.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Notification notification = new Notification();
        e effects = new e();
        effects.a(notification, 0xff00ff00, 500, 1500);
        effects.a(notification, Uri.parse("content://settings/system/notification_sound"), false);
        effects.a(notification, VibrateType.DEFAULT_MODE, false);
        print("notification", String.format("ledARGB %08x, ledOnMS %d, ledOffMS %d, show lights %b, sound %s, vibrate %b",
                notification.ledARGB, notification.ledOnMS, notification.ledOffMS,
                (notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0, notification.sound,
                (notification.defaults & Notification.DEFAULT_VIBRATE) != 0));
    }
}
