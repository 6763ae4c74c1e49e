package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import org.json.JSONObject;

/**
 * Command 57: set the server time from the data (seconds).
 */
public class CommandCode57 extends Command {

    public CommandCode57(Context context, Intent intent) {
        super(context, intent);
        commandType = 57;
    }

    public CommandCode57(Context context, JSONObject json) {
        super(context, json);
        commandType = 57;
    }

    @Override
    public void execute() throws Exception {
        LorvivelTimeStampUtil.getInstance().setTime(context, Long.parseLong(data), true);
    }
}
