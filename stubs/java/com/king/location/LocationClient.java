// Stand-in for com.king.location (jenly1314 "Location"), which no registry serves.
// Gets locations from android.location.LocationManager as its LocationOption asks: it uses the
// option's provider if enabled, otherwise the best enabled one for the option's accuracy and power;
// optionally delivers the last known location first; then requests updates (on the main thread)
// every minTime ms / minDistance m, stopping after the first one for a once-only option. Each
// location goes to the OnLocationListener. If no location permission is granted the
// OnExceptionListener gets ERROR_NO_PERMISSION (1); if no provider is enabled, ERROR_NO_PROVIDER (2).
package com.king.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

public class LocationClient {

    private static final int ERROR_NO_PERMISSION = 1;
    private static final int ERROR_NO_PROVIDER = 2;

    private final Context context;
    private final LocationManager locationManager;
    private LocationOption locationOption = new LocationOption();
    private OnLocationListener onLocationListener;
    private OnExceptionListener onExceptionListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationOption.onceLocation) {
                locationManager.removeUpdates(this);
            }
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public LocationOption getLocationOption() {
        return locationOption;
    }

    public void setLocationOption(LocationOption locationOption) {
        this.locationOption = locationOption;
    }

    public void setOnLocationListener(OnLocationListener onLocationListener) {
        this.onLocationListener = onLocationListener;
    }

    public void setOnExceptionListener(OnExceptionListener onExceptionListener) {
        this.onExceptionListener = onExceptionListener;
    }

    /**
     * Starts (or restarts, replacing the previous request) location updates.
     */
    public void startLocation() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            fail(ERROR_NO_PERMISSION, new SecurityException("Location permission is not granted"));
            return;
        }
        String provider = chooseProvider();
        if (provider == null) {
            fail(ERROR_NO_PROVIDER, new IllegalStateException("No location provider is enabled"));
            return;
        }
        try {
            locationManager.removeUpdates(locationListener);
            if (locationOption.lastKnownLocation) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    deliver(last);
                    if (locationOption.onceLocation) {
                        return;
                    }
                }
            }
            locationManager.requestLocationUpdates(provider, locationOption.minTime,
                    locationOption.minDistance, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            fail(ERROR_NO_PERMISSION, e);
        }
    }

    private String chooseProvider() {
        String provider = locationOption.provider;
        if (provider != null && locationManager.isProviderEnabled(provider)) {
            return provider;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(locationOption.accuracy);
        criteria.setPowerRequirement(locationOption.powerRequirement);
        String best = locationManager.getBestProvider(criteria, true);
        // The passive provider only repeats other apps' fixes, so it doesn't count as available.
        return LocationManager.PASSIVE_PROVIDER.equals(best) ? null : best;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void deliver(Location location) {
        if (onLocationListener != null) {
            onLocationListener.onLocationChanged(location);
        }
    }

    private void fail(int errorCode, Exception e) {
        if (onExceptionListener != null) {
            onExceptionListener.onException(errorCode, e);
        }
    }
}
