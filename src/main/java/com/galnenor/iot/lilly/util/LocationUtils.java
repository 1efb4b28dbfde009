/*
 * Reports whether location is available. From API level 23 on it returns true when either the
 * network or the GPS provider is enabled; on older versions it returns true without checking.
 */
package com.galnenor.iot.lilly.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

public class LocationUtils {
    public static final boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            return networkProvider || gpsProvider;
        }
        return true;
    }
}
