package com.lorvivel.devicedata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lorvivel.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps network-bound commands that found no connection, and executes them once a connectivity
 * change brings one back.
 */
public class PendingCommandsManager {
    private static PendingCommandsManager instance;
    private final List<Command> pending = new ArrayList<>();
    private BroadcastReceiver receiver;
    private Context appContext;

    public static synchronized PendingCommandsManager getInstance() {
        if (instance == null) {
            instance = new PendingCommandsManager();
        }
        return instance;
    }

    public synchronized void addPendingCommand(Command command) {
        pending.add(command);
        if (receiver == null) {
            appContext = command.context;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (LorvivelUtils.isNetworkAvailable(context)) {
                        runPendingCommands();
                    }
                }
            };
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** Executes (already prepared) and forgets every pending command, on a worker thread. */
    public void runPendingCommands() {
        final List<Command> commands;
        final Context context;
        synchronized (this) {
            commands = new ArrayList<>(pending);
            pending.clear();
            context = appContext;
            if (receiver != null) {
                appContext.unregisterReceiver(receiver);
                receiver = null;
            }
        }
        Thread worker = new Thread(() -> {
            for (Command command : commands) {
                try {
                    command.execute();
                } catch (Exception e) {
                    Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.COMMAND, "PendingCommandsManager",
                            "runPendingCommands()", e);
                }
            }
        });
        worker.start();
    }
}
