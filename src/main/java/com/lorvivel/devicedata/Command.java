package com.lorvivel.devicedata;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote command. Its code comes from the int extra "com.lorvivel.android.EXTRA_COMMAND" or the
 * JSON field "command"; its data (text) from the extra "com.lorvivel.android.EXTRA_COMMAND_DATA"
 * or the JSON field "data". What each code does:
 * <ul>
 * <li>1: collect all device states now (immediate)</li>
 * <li>8: sync every stored type now (network)</li>
 * <li>18: start the coordinator (immediate)</li>
 * <li>24: stop the coordinator (immediate)</li>
 * <li>26: pause the running mode (immediate)</li>
 * <li>28: resume the running mode (immediate)</li>
 * <li>55: scan Bluetooth (immediate)</li>
 * <li>56: store the battery level (immediate)</li>
 * <li>57: set the server time, data = seconds (immediate)</li>
 * <li>62: collect location, Wi-Fi and Bluetooth on demand, each with its sync (network)</li>
 * <li>63: delete records older than data days, 7 by default (immediate)</li>
 * <li>64: turn the foreground service on (data "true") or off (immediate)</li>
 * </ul>
 * A command neither immediate nor network-bound would be prepared but never executed.
 */
public abstract class Command {
    public static final String EXTRA_COMMAND = "com.lorvivel.android.EXTRA_COMMAND";
    public static final String EXTRA_COMMAND_DATA = "com.lorvivel.android.EXTRA_COMMAND_DATA";

    public int commandType;
    public Logger logger;
    protected final Context context;
    protected String data;

    public Command(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        this.logger = Logger.getInstance(this.context);
        this.commandType = intent.getIntExtra(EXTRA_COMMAND, -1);
        this.data = intent.getStringExtra(EXTRA_COMMAND_DATA);
    }

    public Command(Context context, JSONObject json) {
        this.context = context.getApplicationContext();
        this.logger = Logger.getInstance(this.context);
        this.commandType = json.optInt("command", -1);
        this.data = json.has("data") ? json.optString("data") : null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("command", commandType);
            if (data != null) {
                json.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean shouldExecuteImmediately() {
        return !requiresNetwork();
    }

    public boolean shouldPrepare() {
        return false;
    }

    public void prepare() {
    }

    public boolean requiresNetwork() {
        return false;
    }

    public abstract void execute() throws Exception;
}
