/*
 * Stand-in for the device vendor's Motion SDK class com.samsung.android.sdk.motion.SmotionPedometer
 * (the sensor hub's pedometer): only the members that PedometerContextListener uses; without a
 * sensor hub no pedometer event ever arrives.
 */
package com.samsung.android.sdk.motion;

public class SmotionPedometer {
    /** The last Info delivered. */
    Info lastInfo;

    /** Set before the listener runs on a delivery. */
    private boolean mDelivering;

    /** Set after the listener has run on a delivery. */
    private boolean mDelivered;

    static void setDelivering(SmotionPedometer pedometer, boolean delivering) {
        pedometer.mDelivering = delivering;
    }

    static void setDelivered(SmotionPedometer pedometer, boolean delivered) {
        pedometer.mDelivered = delivered;
    }

    public interface ChangeListener {
        void onChanged(Info info);
    }

    /** One pedometer reading. */
    public static class Info {
        double speed;
        double cumulativeDistance;
        double cumulativeCalorie;
        /** The step status as an action type. */
        int actionType;
        /** System.nanoTime. */
        long timeStamp;

        /** Cumulative step counts by kind: total, walk up, walk down, walk, run up, run down, run. */
        private final long[] mStepCounts = new long[7];

        void setStepCount(int kind, long count) {
            mStepCounts[kind] = count;
        }
    }
}
