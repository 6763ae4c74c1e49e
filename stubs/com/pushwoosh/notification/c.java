// Stand-in for the push SDK's message helper com.pushwoosh.notification.c (not available): only
// C(Bundle), the channel name a push payload carries, or null.
package com.pushwoosh.notification;

import android.os.Bundle;

public class c {
    public static final String KEY_CHANNEL = "pw_channel";

    public static String C(Bundle bundle) {
        return bundle == null ? null : bundle.getString(KEY_CHANNEL);
    }
}
