/*
 * Stand-in for the device vendor's framework class com.samsung.location.SLocationParameter: the
 * parameter of one fence of the geofence service (SLocationManager). Plain Java types only: the
 * build also jars this one class for the boot class path, where no Android class exists.
 */
package com.samsung.location;

public class SLocationParameter {
    /** Fence types: a geo region, a Wi-Fi access point (BSSID), a Bluetooth device (address). */
    public static final int TYPE_GEOPOINT = 1;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_BLUETOOTH = 3;

    private final int mType;
    private final double mLatitude;
    private final double mLongitude;
    private final int mRadius;
    private final String mAddress;

    /** A geo fence: a circle of radius metres around latitude/longitude. */
    public SLocationParameter(int type, double latitude, double longitude, int radius) {
        mType = type;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mAddress = null;
    }

    /** A Wi-Fi fence (address is a BSSID) or a Bluetooth fence (address is a device address). */
    public SLocationParameter(int type, String address) {
        mType = type;
        mLatitude = 0;
        mLongitude = 0;
        mRadius = 0;
        mAddress = address;
    }

    public int getType() {
        return mType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getRadius() {
        return mRadius;
    }

    public String getAddress() {
        return mAddress;
    }
}
