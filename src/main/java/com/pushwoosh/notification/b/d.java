/*
 * Declares five overloads of a, taking a Notification with LED colour and on/off times, a sound
 * Uri or a VibrateType with a force flag, a channel setup, or an importance check.
 */
package com.pushwoosh.notification.b;

import android.app.Notification;
import android.net.Uri;

import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.notification.VibrateType;

/**
 * Package-private, so only types in this package can see or implement it.
 */
interface d {
    void a(Notification notification, int color, int ledOnMS, int ledOffMS);

    void a(Notification notification, Uri sound, boolean force);

    void a(Notification notification, VibrateType vibrateType, boolean force);

    void a(String channelId, String importance, PushMessage pushMessage);

    boolean a(String importance);
}
