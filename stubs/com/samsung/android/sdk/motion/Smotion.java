/*
 * Stand-in for the device vendor's Motion SDK class com.samsung.android.sdk.motion.Smotion: this
 * host has no sensor hub, so initialize throws SsdkUnsupportedException and no feature is enabled.
 */
package com.samsung.android.sdk.motion;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Smotion {
    public Smotion() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("This device has no sensor hub.");
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
