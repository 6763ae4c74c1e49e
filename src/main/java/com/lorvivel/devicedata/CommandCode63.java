package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import org.json.JSONObject;

/**
 * Command 63: delete records older than the data in days (7 by default).
 */
public class CommandCode63 extends Command {

    public CommandCode63(Context context, Intent intent) {
        super(context, intent);
        commandType = 63;
    }

    public CommandCode63(Context context, JSONObject json) {
        super(context, json);
        commandType = 63;
    }

    @Override
    public void execute() throws Exception {
        int days = data == null ? 7 : Integer.parseInt(data);
        DeviceIdleTable.getInstance().deleteOldRecords(context, days);
        LocationsLoggingTableHandler.getInstance().deleteOldRecords(context, days);
    }
}
