/*
 * Reacts only to the post-authentication sync action and ignores any other intent it receives.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.devicedata.SyncManager;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * After authentication the raw-data alarm lands here: sync every stored type.
 */
public class LorvivelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION".equals(intent.getAction())) {
            // SyncType.values() asks for every sync type in a single call, tagged with the
            // ScheduledSync source.
            SyncManager.getInstance().sync(context, true, SyncSource.ScheduledSync, SyncType.values());
        }
    }
}
