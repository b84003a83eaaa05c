/*
 * Keeps at most one activity recognition provider running, for one client at a time. start stops
 * any running provider, then builds a new one, registers the client and starts its sensors; stop
 * halts the sensors, unregisters the client and drops the provider.
 */
package com.samsung.android.placedetection.motiondetection.module;

import android.content.Context;

import com.samsung.srk.dcum.recognition.service.ActivityRecognitionClient;
import com.samsung.srk.dcum.recognition.service.ActivityRecognitionProvider;

public class SrkActivityDetection {
    private final static String LOG_TAG = SrkActivityDetection.class.getSimpleName();

    private static SrkActivityDetection mInstance;
    private ActivityRecognitionProvider mProvider;
    private ActivityRecognitionClient mClient;

    public static synchronized SrkActivityDetection getInstance() {
        if (mInstance == null)
            mInstance = new SrkActivityDetection();

        return mInstance;
    }

    /**
     * A null client leaves everything unchanged. Each call with a non-null client stops the
     * earlier provider, then builds a new one and starts its sensors.
     */
    public void start(Context context, ActivityRecognitionClient client) {
        if (client != null) {
            stop();
            mClient = client;

            mProvider = new ActivityRecognitionProvider();
            mProvider.addClient(mClient);
            mProvider.startSensors(context);
        }
    }

    /**
     * Does nothing when no provider is running. mClient keeps its reference after a stop until the
     * next start replaces it.
     */
    public void stop() {
        if (mProvider != null) {
            mProvider.stopSensors();
            if (mClient != null) {
                mProvider.removeClient(mClient);
            }
            mProvider = null;
        }
    }
}
