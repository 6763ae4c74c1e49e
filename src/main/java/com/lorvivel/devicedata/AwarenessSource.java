package com.lorvivel.devicedata;

import android.content.Context;

/**
 * Awareness tracking of the awareness provider. No awareness service is bound, so there is
 * nothing running for stop() to release beyond the flag.
 */
public class AwarenessSource {
    private final Context context;
    public boolean running;

    public AwarenessSource(Context context) {
        this.context = context;
    }

    public void stop() {
        running = false;
    }
}
