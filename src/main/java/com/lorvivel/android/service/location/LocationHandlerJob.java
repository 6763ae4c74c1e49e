/*
 * All inputs come from PersistableBundle extras, which hold only simple types. So the location
 * travels as a nested bundle that PersistableLocation rebuilds, and the force flag and sync source
 * travel as ints. Handling runs on a new thread, and the job is finished when it returns.
 */
package com.lorvivel.android.service.location;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.lorvivel.devicedata.LocationHandler;
import com.lorvivel.devicedata.PersistableLocation;
import com.lorvivel.networkproxy.sync.SyncSource;

/**
 * Takes a reported location from the job's extras, stores it and syncs when the flags ask.
 */
public class LocationHandlerJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final PersistableBundle extras = params.getExtras();
        new Thread(() -> {
            // Without the nested location bundle nothing is handled, but the job is still
            // finished.
            PersistableBundle locationBundle = extras.getPersistableBundle("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
            if (locationBundle != null) {
                // The sync source travels as an ordinal and defaults to NotDefined when missing;
                // the sender must use the same SyncSource order, because values()[ordinal] throws
                // ArrayIndexOutOfBoundsException for an index outside it.
                int syncOrdinal = extras.getInt("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", SyncSource.NotDefined.ordinal());
                // Force sync is an int where only 1 means true; any other value or a missing key
                // means false. A missing update source becomes 0.
                LocationHandler.handle(getApplicationContext(), PersistableLocation.toLocation(locationBundle),
                        extras.getInt("LOCATION_UPDATE_SOURCE", 0),
                        extras.getInt("com.lorvivel.android.EXTRA_FORCE_SYNC", 0) == 1,
                        SyncSource.values()[syncOrdinal]);
            }
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
