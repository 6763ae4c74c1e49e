package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Command 1: collect all device states now.
 */
public class CommandCode1 extends Command {

    public CommandCode1(Context context, Intent intent) {
        super(context, intent);
        commandType = 1;
    }

    public CommandCode1(Context context, JSONObject json) {
        super(context, json);
        commandType = 1;
    }

    @Override
    public void execute() throws Exception {
        DataCollectionUtils.logAllDeviceStates(context);
    }
}
