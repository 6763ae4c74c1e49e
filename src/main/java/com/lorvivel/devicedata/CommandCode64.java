package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Command 64: turn the foreground service on (data "true") or off.
 */
public class CommandCode64 extends Command {

    public CommandCode64(Context context, Intent intent) {
        super(context, intent);
        commandType = 64;
    }

    public CommandCode64(Context context, JSONObject json) {
        super(context, json);
        commandType = 64;
    }

    @Override
    public void execute() throws Exception {
        LorvivelUtils.toggleForegroundService(Boolean.parseBoolean(data), context);
    }
}
