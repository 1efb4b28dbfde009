// Stand-in for com.king.location (jenly1314 "Location"), which no registry serves.
// Holds what LocationClient asks android.location.LocationManager for: the provider (or, when it
// is missing or disabled, the accuracy and power that choose one), the minimum time and distance
// between updates, whether to stop after the first fix, and whether to deliver the last known
// location first. Each setter returns the option so the calls can be chained.
package com.king.location;

import android.location.Criteria;

public class LocationOption {

    String provider;
    int accuracy = Criteria.NO_REQUIREMENT;
    int powerRequirement = Criteria.NO_REQUIREMENT;
    long minTime = 1000;
    float minDistance = 0;
    boolean onceLocation = false;
    boolean lastKnownLocation = false;

    public LocationOption setProvider(String provider) {
        this.provider = provider;
        return this;
    }

    /** One of the Criteria.ACCURACY_* values. */
    public LocationOption setAccuracy(int accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    /** One of the Criteria.POWER_* values. */
    public LocationOption setPowerRequirement(int powerRequirement) {
        this.powerRequirement = powerRequirement;
        return this;
    }

    /** Minimum time between updates, in milliseconds. */
    public LocationOption setMinTime(long minTime) {
        this.minTime = minTime;
        return this;
    }

    /** Minimum distance between updates, in meters. */
    public LocationOption setMinDistance(float minDistance) {
        this.minDistance = minDistance;
        return this;
    }

    /** True to stop after the first location is delivered. */
    public LocationOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    /** True to deliver the provider's last known location, if any, before fresh fixes. */
    public LocationOption setLastKnownLocation(boolean lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
        return this;
    }
}
