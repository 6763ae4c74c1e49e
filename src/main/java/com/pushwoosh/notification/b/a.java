/*
 * Resolves notification channel settings for a push message. It finds the channel name in the
 * message bundle or falls back to a second source, and it normalizes a channel id under a fixed
 * prefix. It also exposes a shared constant array and turns the message priority into a channel
 * importance. c calls the id normalizer to find an existing channel.
 */
package com.pushwoosh.notification.b;

import android.app.NotificationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pushwoosh.a.y;
import com.pushwoosh.notification.PushMessage;

final class a {
    /**
     * The same array instance is handed out by a() and is never copied.
     */
    private static final long[] a = {0, 150, 50, 150};

    static String a(PushMessage message) {
        String channelName = com.pushwoosh.notification.c.C(message.toBundle());
        // A null from the bundle lookup means the message names no channel, so y.a().m().get()
        // supplies the name instead.
        if (channelName == null) {
            channelName = y.a().m().get();
        }
        return channelName;
    }

    static String a(String inputId) {
        // An id that already has the prefix and no spaces comes back unchanged, so normalizing
        // twice gives the same id. The prefix check is case-sensitive.
        if (!inputId.contains(" ") && inputId.startsWith("pushwoosh_")) {
            return inputId;
        }
        // Example: " Push notification " trims to "Push notification", the space becomes "_", and
        // lower case gives "push_notification", which is returned with the prefix. An already
        // prefixed id that contains a space gets the prefix a second time.
        final String normalized = inputId.trim()
                .replaceAll("\\s+", "_")
                .toLowerCase();
        return "pushwoosh_" + normalized;
    }

    /**
     * Callers get the static array itself, so writing into it changes the value for every later
     * caller.
     */
    static long[] a() {
        return a;
    }

    // Maps the push priority to a channel importance on API 24 and above.
    static int b(PushMessage message) {
        // Below API 24 the raw priority value is returned as-is, with no mapping.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return message.getPriority();
        } else {
            switch (message.getPriority()) {
                case NotificationCompat.PRIORITY_MIN:
                case NotificationCompat.PRIORITY_LOW:
                    return NotificationManager.IMPORTANCE_LOW;
                case NotificationCompat.PRIORITY_DEFAULT:
                    return NotificationManager.IMPORTANCE_DEFAULT;
                case NotificationCompat.PRIORITY_HIGH:
                case NotificationCompat.PRIORITY_MAX:
                    return NotificationManager.IMPORTANCE_HIGH;
                // Any priority outside the five compat constants yields IMPORTANCE_UNSPECIFIED.
                default:
                    return NotificationManager.IMPORTANCE_UNSPECIFIED;
            }
        }
    }
}
