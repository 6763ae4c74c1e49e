// Stand-in for the push SDK's com.pushwoosh.notification.PushMessage (not available): a message
// built from its payload Bundle, with only toBundle() and getPriority() (-2..2, default 0).
package com.pushwoosh.notification;

import android.os.Bundle;

public class PushMessage {
    private final Bundle payload;

    public PushMessage(Bundle payload) {
        this.payload = new Bundle(payload);
    }

    public Bundle toBundle() {
        return new Bundle(payload);
    }

    public int getPriority() {
        return payload.getInt("pw_priority", 0);
    }
}
