/*
 * Wraps one Smotion session that sends activity-change callbacks to a single listener. getInstance
 * creates the shared object on first use. startMotionDetection calls checkDeviceAvailable when the
 * library or the notifier is missing; if that check passes, it starts the notifier once, and
 * isStart blocks any repeat start. destroy stops a started notifier and clears all state, and the
 * static onDestroy also drops the shared object so the next getInstance builds a fresh one.
 */
package com.samsung.android.placedetection.motiondetection.module;

import android.content.Context;
import android.os.Looper;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.motion.Smotion;
import com.samsung.android.sdk.motion.SmotionActivityNotification;

public class SensorHub {

    private static SensorHub mInstance = null;

    public static synchronized SensorHub getInstance() {
        if (mInstance == null)
            mInstance = new SensorHub();

        return mInstance;
    }

    /**
     * Set once the notifier is started; it blocks a second start and tells destroy whether stop
     * must be called.
     */
    private boolean isStart = false;

    private Smotion mSMotion;
    private SmotionActivityNotification mSMotionNotification;

    /**
     * Until a start, every call initializes the library again. An unsupported device or a
     * NullPointerException returns false before any notifier is built.
     */
    public synchronized boolean checkDeviceAvailable(Context ctx) {
        if (!isStart) {
            try {
                if (mSMotion == null)
                    mSMotion = new Smotion();

                mSMotion.initialize(ctx);
            } catch (SsdkUnsupportedException e) {
                e.printStackTrace();
                return false;
            } catch (NullPointerException e) {
                return false;
            }
        }

        // The notifier is built only when the feature is enabled; otherwise the method returns
        // false and a later call tries again.
        if (mSMotionNotification == null) {
            try {
                if (mSMotion == null)
                    mSMotion = new Smotion();

                // feature 4: activity notification
                if (mSMotion.isFeatureEnabled(4))
                    mSMotionNotification = new SmotionActivityNotification(Looper.getMainLooper(), mSMotion);
                else
                    return false;
            } catch (IllegalArgumentException e) {
                mSMotionNotification = null;
                return false;
            } catch (NullPointerException e) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void onDestroy() {
        if (mInstance != null) {
            mInstance.destroy();
            mInstance = null;
        }
    }

    public synchronized void destroy() {
        // A notifier that was never started is not stopped, so destroying an idle hub only clears
        // the fields.
        if (mSMotionNotification != null && isStart)
            mSMotionNotification.stop();

        mSMotionNotification = null;
        mSMotion = null;
        isStart = false;
    }

    public synchronized void startMotionDetection(Context ctx, SmotionActivityNotification.ChangeListener mListener) {
        boolean isAvailable = true;

        // The check runs only when a field is missing; once both exist, a repeat call goes
        // straight to the isStart test.
        if (mSMotion == null || mSMotionNotification == null)
            isAvailable = checkDeviceAvailable(ctx);

        if (!isAvailable)
            return;

        // While started, calls are ignored, so a listener passed in a later call is never
        // registered.
        if (!isStart) {
            SmotionActivityNotification.InfoFilter mSMotionFilter = new SmotionActivityNotification.InfoFilter();
            mSMotionFilter.addActivity(1);
            mSMotionFilter.addActivity(2);
            mSMotionFilter.addActivity(3);
            mSMotionFilter.addActivity(4);
            mSMotionNotification.start(mSMotionFilter, mListener);
            isStart = true;
        }
    }

}
