package com.lorvivel.devicedata;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.networkproxy.sync.SyncSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts providers and keeps the running ones; answers on-demand collection requests.
 */
public class DataProviderManager {
    private static DataProviderManager instance;
    private static final List<DataProvider> providers = new ArrayList<>();

    public static synchronized DataProviderManager getInstance() {
        if (instance == null) {
            instance = new DataProviderManager();
        }
        return instance;
    }

    /** Registers the provider and starts its collection. */
    public static void addProvider(DataProvider provider) {
        synchronized (providers) {
            providers.add(provider);
        }
        provider.active = true;
        DataCollector collector = provider.createDataCollector();
        if (collector != null) {
            collector.collect();
        }
    }

    public static void removeProvider(DataProvider provider) {
        synchronized (providers) {
            providers.remove(provider);
        }
    }

    /**
     * LOCATION: hands the newest known location to reportLocation with the immediate action of the
     * source, which stores and syncs it. Other types: a timed provider of that type.
     */
    public void requestCollection(boolean force, DataProvider.DataType type, SyncSource syncSource) {
        Context context = currentApplication();
        if (context == null) {
            return;
        }
        if (type != DataProvider.DataType.LOCATION) {
            addProvider(new TimedDataProvider(context, type, null));
            return;
        }
        String action;
        if (syncSource == SyncSource.SilentPush) {
            action = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC";
        } else if (syncSource == SyncSource.AppGoesToTheForeground) {
            action = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC";
        } else {
            action = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC";
        }
        LorvivelUtils.reportLocation(context, action, lastKnownLocation(context));
    }

    @SuppressLint("MissingPermission")
    static Location lastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (locationManager == null) {
            return null;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATA, Logger.Type.LOCATION, "DataProviderManager",
                    "lastKnownLocation()", String.valueOf(e.getMessage()));
        }
        return best;
    }

    private static Context currentApplication() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application == null ? null : application.getApplicationContext();
        } catch (Exception e) {
            return null;
        }
    }
}
