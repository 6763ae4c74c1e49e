/*
 * Only unwraps the service intent carried in the broadcast and starts it, so the sender decides
 * which service runs.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the running-mode service intent carried in "RUNNING_MODE_INTENT".
 */
public class RunningModeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.lorvivel.ACTION_RUNNING_MODE".equals(intent.getAction())) {
            Intent serviceIntent = intent.getParcelableExtra("RUNNING_MODE_INTENT");
            // Without the extra there is nothing to start, and the broadcast is dropped.
            if (serviceIntent != null) {
                context.startService(serviceIntent);
            }
        }
    }
}
