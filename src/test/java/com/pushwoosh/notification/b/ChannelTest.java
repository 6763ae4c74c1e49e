package com.pushwoosh.notification.b;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChannelTest {

    private static int state(NotificationManager manager, int importance, boolean sound) {
        NotificationChannel channel = new NotificationChannel("pushwoosh_push_notification", "Push notification", importance);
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
        assertEquals(6, c.a(manager));
        assertEquals(6, state(manager, NotificationManager.IMPORTANCE_DEFAULT, true));
        assertEquals(4, state(manager, NotificationManager.IMPORTANCE_LOW, true));
        assertEquals(4, state(manager, NotificationManager.IMPORTANCE_HIGH, false));
        assertEquals(0, state(manager, NotificationManager.IMPORTANCE_NONE, true));
    }

    @Test
    public void channelIdIsNormalisedOnce() {
        assertEquals("pushwoosh_push_notification", a.a("  Push   notification "));
        assertEquals("pushwoosh_push_notification", a.a(a.a("Push notification")));
    }
}
