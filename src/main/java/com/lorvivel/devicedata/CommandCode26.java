package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Command 26: pause the running mode.
 */
public class CommandCode26 extends Command {

    public CommandCode26(Context context, Intent intent) {
        super(context, intent);
        commandType = 26;
    }

    public CommandCode26(Context context, JSONObject json) {
        super(context, json);
        commandType = 26;
    }

    @Override
    public void execute() throws Exception {
        DataCollectionUtils.toggleRunningMode(context, false);
    }
}
