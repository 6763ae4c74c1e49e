package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import org.json.JSONObject;

/**
 * Command 8: sync every stored type now.
 */
public class CommandCode8 extends Command {

    public CommandCode8(Context context, Intent intent) {
        super(context, intent);
        commandType = 8;
    }

    public CommandCode8(Context context, JSONObject json) {
        super(context, json);
        commandType = 8;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public void execute() throws Exception {
        SyncManager.getInstance().sync(context, true, SyncSource.SilentPush, SyncType.values());
    }
}
