// Stand-in for com.king.location (jenly1314 "Location"), which no registry serves.
// Receives each location fix that LocationClient gets from android.location.LocationManager.
package com.king.location;

import android.location.Location;

public interface OnLocationListener {

    void onLocationChanged(Location location);
}
