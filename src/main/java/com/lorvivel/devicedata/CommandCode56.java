package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Command 56: store the battery level.
 */
public class CommandCode56 extends Command {

    public CommandCode56(Context context, Intent intent) {
        super(context, intent);
        commandType = 56;
    }

    public CommandCode56(Context context, JSONObject json) {
        super(context, json);
        commandType = 56;
    }

    @Override
    public void execute() throws Exception {
        LorvivelUtils.storeBatteryLevel(context);
    }
}
