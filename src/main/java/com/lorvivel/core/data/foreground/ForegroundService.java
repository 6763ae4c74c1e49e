/*
 * Each start creates the channel on API 26 and up and posts the ongoing notification through
 * startForeground. It then decides from the intent whether to stay. Only the START_FOREGROUND
 * action with activate_foreground set to true leaves the service running and sticky.
 */
package com.lorvivel.core.data.foreground;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorvivel.standalonesdk.R;

/**
 * Keeps the SDK in the foreground with an ongoing notification. Every start enters the foreground
 * (API 26 and up require it, deactivation included); without "activate_foreground" it then stops.
 */
public class ForegroundService extends Service {
    /**
     * A fixed id, so the startForeground on each start updates the same notification instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 802160700;
    public static final String CHANNEL_ID = "LorvivelForegroundChannel";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26; repeating the call for an existing id does not make a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.foreground_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Runs before the stay-or-stop check below, so a start that is about to stop has still
        // entered the foreground first.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.foreground_notification_title))
                .setSmallIcon(R.drawable.lorvivel_sdk_notification_status_icon)
                .setOngoing(true)
                .build());
        // All three must hold: a non-null intent, the START_FOREGROUND action, and a true extra. A
        // null intent, which a sticky restart delivers, counts as deactivation.
        boolean activate = intent != null && "com.lorvivel.START_FOREGROUND".equals(intent.getAction())
                && intent.getBooleanExtra("activate_foreground", false);
        if (!activate) {
            // true also removes the notification when leaving the foreground.
            stopForeground(true);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // After a kill the system recreates the service with a null intent, and the check above
        // then stops it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
