package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;
import com.lorvivel.core.data.providers.DataProvider;
import org.json.JSONObject;

/**
 * Command 55: scan Bluetooth.
 */
public class CommandCode55 extends Command {

    public CommandCode55(Context context, Intent intent) {
        super(context, intent);
        commandType = 55;
    }

    public CommandCode55(Context context, JSONObject json) {
        super(context, json);
        commandType = 55;
    }

    @Override
    public void execute() throws Exception {
        DataProviderManager.addProvider(new ScheduledDataProvider(context, DataProvider.DataType.BLUETOOTH, null));
    }
}
