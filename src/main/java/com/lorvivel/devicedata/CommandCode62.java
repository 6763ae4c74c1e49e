package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;
import com.lorvivel.networkproxy.sync.SyncSource;
import org.json.JSONObject;

/**
 * Command 62: collect location, Wi-Fi and Bluetooth, each followed by its sync.
 */
public class CommandCode62 extends Command {

    public CommandCode62(Context context, Intent intent) {
        super(context, intent);
        commandType = 62;
    }

    public CommandCode62(Context context, JSONObject json) {
        super(context, json);
        commandType = 62;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public void execute() throws Exception {
        LorvivelUtils.dataCollectionWithSync(context, SyncSource.SilentPush);
    }
}
