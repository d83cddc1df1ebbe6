/*
 * Finds the device position through the system LocationManager and keeps the latest fix and its
 * street address for later reads. A one-shot request picks the network provider, else GPS, listens
 * for one update and posts a 15-second timeout on the main-thread handler; whichever comes first
 * cancels the other. Each fix goes to the caller's callback and to any callback set with
 * setCallback, is stored as lastLocation, and starts a background geocode that fills address. The
 * permission-checking entry points only ask for permissions and report back; the caller must then
 * start the locating request itself.
 */
package com.norlemex.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.norlemex.android.permission.PermissionUtils;

import java.util.List;
import java.util.Locale;

/**
 * 定位: the device position from the system LocationManager. The permission-checking requests end
 * in the callback's start hook (the caller then starts locating) or in onPermissionDenied; the
 * locating requests end in one success or one failure callback.
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    /** Locating type: the network provider, then GPS. */
    public static final int DEFAULT_PRIORITY = 0;
    public static final int DEFAULT_PROVIDER = 0;
    public static final int DEFAULT_REQUEST = 0;
    public static final int DEFAULT_LOCATION_TYPE = 0;
    public static final int LOCATE_TYPE_DEFAULT = 0;

    /**
     * Codes passed to the failure callbacks; a missing permission is also reported as
     * ERROR_NO_PROVIDER.
     */
    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROR_NO_PROVIDER = 2;

    private static final String DEFAULT_POSITION = "0.0,0.0";
    /**
     * Measured with SystemClock.uptimeMillis in requestLocation, so time spent in deep sleep does
     * not count toward the timeout.
     */
    private static final long TIMEOUT_MS = 15000;
    private static final int PERMISSION_REQUEST_CODE = 0x10C;

    private static LocationHelper instance;

    private final Context context;
    /**
     * Bound to the main looper, the same looper the location updates are delivered on, so a fix
     * and its timeout run on one thread and cannot overlap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location lastLocation;
    /**
     * Written by the geocoding thread and read from any thread, hence volatile; it stays empty
     * until a geocode succeeds.
     */
    private volatile String address = "";
    private LocationCallback callback;

    /**
     * 定位结果. Implementers override the spelling they use; each event calls every spelling.
     */
    public interface LocationCallback {
        default void onLocationSuccess(Location location) {
        }

        default void onLocation(Location location) {
        }

        default void onLocationReceived(Location location) {
        }

        default void onLocationFail(int code, String msg) {
        }

        default void onError(int code, String msg) {
        }

        default void onLocationError(int code, String msg) {
        }

        default void onPermissionDenied(String[] permissions, boolean neverAskAgain) {
        }

        default void onStart() {
        }

        default void onRetry() {
        }

        default void onPermissionGranted() {
        }

        default void onLocationPreparing() {
        }
    }

    private LocationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** MainApp calls this at start; a new Application (a new process) gets a new helper. */
    public static synchronized LocationHelper getInstance(Context context) {
        // Comparing application contexts rebuilds the helper when a new Application appears, so it
        // never holds a context from an earlier one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocationHelper(context);
        }
        return instance;
    }

    /** MainApp creates the instance with getInstance(Context) at start. */
    public static LocationHelper getInstance() {
        // Null until getInstance(Context) has run once.
        return instance;
    }

    /** The callback told of fixes that arrive without a request of their own. */
    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public static String getDefaultPosition() {
        return DEFAULT_POSITION;
    }

    /** "longitude,latitude" of the last fix, or the default position. */
    public String getPosition() {
        // For example, a fix at latitude 31.2, longitude 121.4 gives "121.4,31.2": longitude comes
        // first.
        Location location = getLastLocation();
        if (location == null) {
            return DEFAULT_POSITION;
        }
        return location.getLongitude() + "," + location.getLatitude();
    }

    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        // Only consulted while nothing is cached; once set, this value changes only when onFix
        // stores a newer fix.
        if (lastLocation == null) {
            LocationManager manager = locationManager();
            try {
                // Network is tried before GPS, and the first non-null last-known fix wins.
                for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    Location known = manager.getLastKnownLocation(provider);
                    if (known != null) {
                        lastLocation = known;
                        break;
                    }
                }
            } catch (SecurityException | IllegalArgumentException e) {
                NorlemexLog.info(TAG, "getLastLocation: " + e);
            }
        }
        return lastLocation;
    }

    public String getAddress() {
        return address;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either enabled provider is enough; a missing LocationManager counts as disabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Asks for the permissions when missing; with all of them granted the callback's start hook
     * runs, otherwise onPermissionDenied.
     */
    public void requestLocation(Activity activity, String[] permissions, final LocationCallback cb) {
        PermissionUtils.requestPermissions(activity, PERMISSION_REQUEST_CODE, permissions, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // All four start hooks run in this order, so a callback that overrides more than
                // one of them is called more than once.
                cb.onStart();
                cb.onRetry();
                cb.onPermissionGranted();
                cb.onLocationPreparing();
            }

            @Override
            public void onDenied(String[] denied, boolean alwaysDenied) {
                cb.onPermissionDenied(denied, alwaysDenied);
            }
        });
    }

    public boolean isLocationEnabled() {
        return isLocationEnabled(context);
    }

    public void requestPermissionsAndLocate(Activity activity, String[] permissions, LocationCallback cb) {
        requestLocation(activity, permissions, cb);
    }

    public void locateWithPermissionCheck(Activity activity, String[] permissions, LocationCallback cb) {
        requestLocation(activity, permissions, cb);
    }

    public void startLocateWithPermission(Activity activity, String[] permissions, LocationCallback cb) {
        requestLocation(activity, permissions, cb);
    }

    /**
     * One fix: from the first enabled provider that reports within the timeout.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(final LocationCallback cb) {
        final LocationManager manager = locationManager();
        String provider = null;
        // Network is preferred because it usually reports faster; GPS is the fallback only when
        // network is off.
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        if (provider == null) {
            // Reported at once, with no listener registered and no timeout posted.
            fail(cb, ERROR_NO_PROVIDER, "定位服务未开启");
            return;
        }
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The listener itself is the token of the posted timeout, so this removes exactly
                // that timeout and leaves other posts on the handler alone.
                handler.removeCallbacksAndMessages(this);
                // Stopping updates after the first fix makes this a one-shot request.
                manager.removeUpdates(this);
                // onFix runs before the caller's callback, so getLastLocation and getPosition
                // already return the new fix inside it.
                onFix(location);
                if (cb != null) {
                    cb.onLocationSuccess(location);
                    cb.onLocation(location);
                    cb.onLocationReceived(location);
                }
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            // A time and distance of zero ask for the first update as soon as the provider has
            // one.
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Returns before the timeout is posted, so the failure is reported only once.
            fail(cb, ERROR_NO_PROVIDER, "没有定位权限");
            return;
        }
        // If no fix arrives within TIMEOUT_MS, updates are stopped and the request fails with
        // ERROR_TIMEOUT.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(listener);
                fail(cb, ERROR_TIMEOUT, "定位超时");
            }
        }, listener, android.os.SystemClock.uptimeMillis() + TIMEOUT_MS);
    }

    public void requestLocationByType(LocationCallback cb, int type) {
        requestLocation(cb);
    }

    public void startLocation(LocationCallback cb, int type) {
        requestLocation(cb);
    }

    public void startListening(LocationCallback cb, int provider) {
        requestLocation(cb);
    }

    public void startUpdates(LocationCallback cb, int priority) {
        requestLocation(cb);
    }

    public void startLocate(LocationCallback cb, int type) {
        requestLocation(cb);
    }

    private void onFix(Location location) {
        // Overwrites the cached last-known location, which getLastLocation will not query again.
        lastLocation = location;
        // Geocoder.getFromLocation blocks, so it runs on a new thread; the callbacks below do not
        // wait for the address.
        if (Geocoder.isPresent()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Address> addresses = new Geocoder(context, Locale.CHINA)
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        // Only the first line of the first result is kept; an empty or null result
                        // leaves the previous address in place.
                        if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                            address = addresses.get(0).getAddressLine(0);
                        }
                    } catch (Exception e) {
                        NorlemexLog.info(TAG, "geocode: " + e);
                    }
                }
            }).start();
        }
        // The registered callback hears every fix from every request, in addition to the callback
        // that made the request.
        if (callback != null) {
            callback.onLocationSuccess(location);
            callback.onLocation(location);
            callback.onLocationReceived(location);
        }
    }

    private void fail(LocationCallback cb, int code, String msg) {
        // The failure is logged even when there is no callback to tell.
        NorlemexLog.info(TAG, "location failed: " + msg);
        if (cb != null) {
            cb.onLocationFail(code, msg);
            cb.onError(code, msg);
            cb.onLocationError(code, msg);
        }
    }

    private LocationManager locationManager() {
        // Fetched again on each call from the application context.
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
