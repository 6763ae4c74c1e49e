/*
 * Names the user_locations table and its lat, lng and time columns. projection selects only those
 * three and leaves out _ID, so a cursor built from it reads lat, lng and time at indexes 0, 1 and
 * 2.
 */
package org.evlato.virus.data;

import android.provider.BaseColumns;

/**
 * API Contract for the TrackVirus app.
 */
public final class UserLocations {

    private UserLocations() {
    }

    /* Inner class that defines the table contents */
    public static class UserLocation implements BaseColumns {
        public final static String TABLE_NAME = "user_locations";

        public final static String COLUMN_NAME_LAT = "lat";
        public final static String COLUMN_NAME_LNG = "lng";
        public final static String COLUMN_NAME_TIME = "time";
    }

    public static String[] projection = {
            UserLocation.COLUMN_NAME_LAT,
            UserLocation.COLUMN_NAME_LNG,
            UserLocation.COLUMN_NAME_TIME,
    };
}
