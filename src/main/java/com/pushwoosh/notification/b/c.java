/*
 * Returns a status code for the channel whose id a.a builds from "Push notification". It looks
 * that channel up in the NotificationManager and classifies it. The result is 0 when importance is
 * NONE, 4 when importance is low or there is no sound, and 6 otherwise, which includes a missing
 * channel. Every method requires API 26.
 */
package com.pushwoosh.notification.b;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public class c {
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static int a(@NonNull NotificationChannel notificationChannel) {
        // The order matters: IMPORTANCE_NONE is also <= IMPORTANCE_LOW, so testing b first would
        // return 4 for a disabled channel instead of 0.
        if (c(notificationChannel))
            return 0;
        if (b(notificationChannel))
            return 4;
        return 6;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static int a(@NonNull NotificationManager notificationManager) {
        String channelId = a.a("Push notification");
        if (!TextUtils.isEmpty(channelId)) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // getNotificationChannel returns null when no channel with that id exists, and that
            // case gives the same 6 as an ordinary channel.
            if (channel == null)
                return 6;
            return a(channel);
        }
        return 6;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static boolean b(@NonNull NotificationChannel notificationChannel) {
        // True at or below LOW importance, and also at higher importance when the channel has no
        // sound set.
        return notificationChannel.getImportance() <= NotificationManager.IMPORTANCE_LOW
                || notificationChannel.getSound() == null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static boolean c(@NonNull NotificationChannel notificationChannel) {
        return notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

}
