package com.lorvivel.devicedata;

import android.location.Location;
import android.os.PersistableBundle;

/**
 * A Location in the shape a job's PersistableBundle can carry (it has no float).
 */
public class PersistableLocation {
    private final Location location;

    private PersistableLocation(Location location) {
        this.location = location;
    }

    public static PersistableLocation from(Location location) {
        return new PersistableLocation(location);
    }

    public PersistableBundle toBundle() {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("provider", location.getProvider());
        bundle.putDouble("latitude", location.getLatitude());
        bundle.putDouble("longitude", location.getLongitude());
        bundle.putLong("time", location.getTime());
        if (location.hasAccuracy()) {
            bundle.putDouble("accuracy", location.getAccuracy());
        }
        if (location.hasAltitude()) {
            bundle.putDouble("altitude", location.getAltitude());
        }
        if (location.hasSpeed()) {
            bundle.putDouble("speed", location.getSpeed());
        }
        if (location.hasBearing()) {
            bundle.putDouble("bearing", location.getBearing());
        }
        return bundle;
    }

    public static Location toLocation(PersistableBundle bundle) {
        Location location = new Location(bundle.getString("provider"));
        location.setLatitude(bundle.getDouble("latitude"));
        location.setLongitude(bundle.getDouble("longitude"));
        location.setTime(bundle.getLong("time"));
        if (bundle.containsKey("accuracy")) {
            location.setAccuracy((float) bundle.getDouble("accuracy"));
        }
        if (bundle.containsKey("altitude")) {
            location.setAltitude(bundle.getDouble("altitude"));
        }
        if (bundle.containsKey("speed")) {
            location.setSpeed((float) bundle.getDouble("speed"));
        }
        if (bundle.containsKey("bearing")) {
            location.setBearing((float) bundle.getDouble("bearing"));
        }
        return location;
    }
}
