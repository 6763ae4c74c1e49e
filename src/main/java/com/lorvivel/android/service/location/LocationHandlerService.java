/*
 * Unlike the job variant, the location arrives as a Parcelable Location and the force flag as a
 * boolean, both read straight from the intent. A null intent stops the start without any work.
 * Otherwise handling runs on a new thread that stops this start when done.
 */
package com.lorvivel.android.service.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.lorvivel.devicedata.LocationHandler;
import com.lorvivel.devicedata.LorvivelUtils;

/**
 * Below API 26: takes a reported location from the intent, stores it and syncs when asked.
 */
public class LocationHandlerService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            // getParcelableExtra returns null when the extra is absent, and that null is passed on
            // to LocationHandler.handle.
            Location location = intent.getParcelableExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
            // Missing extras fall back to update source 0 and no forced sync; the sync source is
            // read by LorvivelUtils.getSyncSource.
            LocationHandler.handle(getApplicationContext(), location, intent.getIntExtra("LOCATION_UPDATE_SOURCE", 0),
                    intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false),
                    LorvivelUtils.getSyncSource(intent));
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
