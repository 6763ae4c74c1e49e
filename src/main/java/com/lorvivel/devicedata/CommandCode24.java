package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Command 24: stop the coordinator.
 */
public class CommandCode24 extends Command {

    public CommandCode24(Context context, Intent intent) {
        super(context, intent);
        commandType = 24;
    }

    public CommandCode24(Context context, JSONObject json) {
        super(context, json);
        commandType = 24;
    }

    @Override
    public void execute() throws Exception {
        DataCollectionUtils.startCoordinator(context, false);
    }
}
