package com.torvirex.taximan;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Looks up the last known GPS location when constructed and hands it to the callback
 * (null when none is known or location access is refused).
 */
public class FusedLastLocHelper {

    public interface LocationCallbacks<T> {
        void onResult(T... location);
    }

    public FusedLastLocHelper(Context ctx, LocationCallbacks<Location> cb) {
        Location location = null;
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        cb.onResult(location);
    }
}
