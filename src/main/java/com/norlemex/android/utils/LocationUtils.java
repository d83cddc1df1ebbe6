/*
 * Gives the older location API on top of the shared LocationHelper, which is always obtained with
 * the application context. It holds no state of its own; the singleton exists only so old call
 * sites keep the getInstance() form.
 */
package com.norlemex.android.utils;

import android.location.Location;

import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.util.LocationHelper;

/**
 * The old generation's location helper: LocationHelper under its old names.
 */
public class LocationUtils {

    /**
     * The old long-timeout constant maps to LocationHelper's default request type.
     */
    public static final int TIMEOUT_LONG = LocationHelper.DEFAULT_REQUEST;

    private static final LocationUtils instance = new LocationUtils();

    /**
     * Extends LocationHelper.LocationCallback, so an old listener can be passed straight to
     * LocationHelper.startLocation.
     */
    public interface OnLocationListener extends LocationHelper.LocationCallback {
        void onLocationSuccess(Location location);

        void onLocationFail(int errorCode, String errorInfo);
    }

    public static LocationUtils getInstance() {
        return instance;
    }

    /** The last fix, or null when there is none yet. */
    public Location fetchCurrLocation() {
        return LocationHelper.getInstance(MainApp.getInstance()).getLastLocation();
    }

    public boolean isEnable() {
        return LocationHelper.isLocationEnabled(MainApp.getInstance());
    }

    public void startLocation(OnLocationListener listener, int timeoutType) {
        LocationHelper.getInstance(MainApp.getInstance()).startLocation(listener, timeoutType);
    }
}
