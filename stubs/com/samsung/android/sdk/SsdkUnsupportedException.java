/*
 * Stand-in for the device vendor's SDK class com.samsung.android.sdk.SsdkUnsupportedException:
 * thrown when the device does not support an SDK (here by Smotion.initialize, as this host has no
 * sensor hub).
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
