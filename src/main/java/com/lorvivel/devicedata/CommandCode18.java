package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Command 18: start the coordinator.
 */
public class CommandCode18 extends Command {

    public CommandCode18(Context context, Intent intent) {
        super(context, intent);
        commandType = 18;
    }

    public CommandCode18(Context context, JSONObject json) {
        super(context, json);
        commandType = 18;
    }

    @Override
    public void execute() throws Exception {
        DataCollectionUtils.startCoordinator(context, true);
    }
}
