/*
 * Decides on process start whether place prediction should run, and tears down the shared
 * singletons when the process terminates. The startup work is posted to the main looper and only
 * touches the predictor if the place-prediction feature is supported. It then picks the predictor
 * call from the stored consent for the PLACE_PREDICTION privacy item. Termination destroys the
 * detector, predictor and privacy singletons and then writes and closes the dump log.
 */
package com.samsung.android.intelligenceservice;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.detector.PlaceDetector;
import com.samsung.android.intelligenceservice.useranalysis.predictor.PlacePredictor;
import com.samsung.android.intelligenceservice.useranalysis.privacy.PrivacyManager;
import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;
import com.samsung.android.intelligenceservice.useranalysis.util.FeatureManager;

public class IntelligenceServiceApplication extends Application {
    private static final String TAG = "UserAnalysis.App";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        final Context application = this;
        // Posting from onCreate, which already runs on the main thread, queues the check to run
        // after onCreate returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // On unsupported devices neither start nor stop is called on the predictor.
                if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)) {
                    Log.d(TAG, "prediction is not supported");
                    return;
                }
                PrivacyManager privacyManager = PrivacyManager.getsInstance(application);
                if (privacyManager.isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION)) {
                    PlacePredictor placePredictor = PlacePredictor.getInstance(application);
                    placePredictor.startOrStopService();
                } else {
                    Log.d(TAG, "no applications having user consent for prediction");
                    DumpLog.put(application, "Predictor", "service is stopped by Application.onCreate");
                    PlacePredictor placePredictor = PlacePredictor.getInstance(application);
                    placePredictor.stopService();
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        PlaceDetector.destroy();
        PlacePredictor.destroy();
        PrivacyManager.destroy();
        // The final entry is written with putImmediately before close, so it is recorded before
        // the log shuts down.
        DumpLog.putImmediately(this, "Application", "onTerminate()");
        DumpLog.close();
        super.onTerminate();
    }
}
