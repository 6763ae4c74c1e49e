package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Command 28: resume the running mode.
 */
public class CommandCode28 extends Command {

    public CommandCode28(Context context, Intent intent) {
        super(context, intent);
        commandType = 28;
    }

    public CommandCode28(Context context, JSONObject json) {
        super(context, json);
        commandType = 28;
    }

    @Override
    public void execute() throws Exception {
        DataCollectionUtils.toggleRunningMode(context, true);
    }
}
