// Stand-in for the push SDK's settings holder com.pushwoosh.a.y (not available): only the
// default notification channel name, m(), which callers read with get() and may set.
package com.pushwoosh.a;

import java.util.concurrent.atomic.AtomicReference;

public class y {
    private static final y INSTANCE = new y();

    private final AtomicReference<String> defaultChannelName = new AtomicReference<>("Push notification");

    public static y a() {
        return INSTANCE;
    }

    public AtomicReference<String> m() {
        return defaultChannelName;
    }
}
