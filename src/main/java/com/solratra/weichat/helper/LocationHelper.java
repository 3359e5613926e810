/*
 * Keeps the newest last-known fix among the enabled location providers. Nothing is read until
 * requestLocation runs; until it finds a fix, isLocationUpdated is false and both coordinates read
 * 0.
 */
package com.solratra.weichat.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known location, read through Android's location service. */
public class LocationHelper {
    private final LocationManager locationManager;
    private Location location;

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationUpdated() {
        return location != null;
    }

    public void requestLocation() {
        // getSystemService can give null, and then no location is ever found.
        if (locationManager == null) {
            return;
        }
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                // The newer fix wins: a fix timed 200 replaces one timed 100, never the other way
                // round.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            } catch (SecurityException e) {
                // no location permission: the location stays unknown
            }
        }
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
