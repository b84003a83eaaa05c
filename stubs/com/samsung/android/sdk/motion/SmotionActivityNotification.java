/*
 * Stand-in for the device vendor's Motion SDK class
 * com.samsung.android.sdk.motion.SmotionActivityNotification (activity changes from the sensor
 * hub): a plain holder of the filter and listener; without a sensor hub nothing is ever notified.
 */
package com.samsung.android.sdk.motion;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SmotionActivityNotification {
    private InfoFilter mFilter;
    private ChangeListener mListener;

    public SmotionActivityNotification(Looper looper, Smotion motion) {
    }

    public void start(InfoFilter filter, ChangeListener listener) {
        mFilter = filter;
        mListener = listener;
    }

    public void stop() {
        mFilter = null;
        mListener = null;
    }

    public interface ChangeListener {
        void onChanged(Info info);
    }

    /** The activities to be notified about. */
    public static class InfoFilter {
        private final List<Integer> mActivities = new ArrayList<>();

        public void addActivity(int activity) {
            mActivities.add(activity);
        }
    }

    /** One notified activity change. */
    public static class Info {
        private int mStatus;

        public int getStatus() {
            return mStatus;
        }
    }
}
