/*
 * Stand-in for the device vendor's framework class com.samsung.android.feature.FloatingFeature
 * (the device feature table): each feature is read here from the system property of the same
 * name; an absent key gives false or the given default.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public class FloatingFeature {
    private static FloatingFeature sInstance = null;

    private FloatingFeature() {
    }

    public static synchronized FloatingFeature getInstance() {
        if (sInstance == null) {
            sInstance = new FloatingFeature();
        }
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        return SystemProperties.getBoolean(tag, false);
    }

    public int getInteger(String tag, int defaultValue) {
        return SystemProperties.getInt(tag, defaultValue);
    }
}
