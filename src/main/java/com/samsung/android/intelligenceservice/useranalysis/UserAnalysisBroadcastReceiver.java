/*
 * Reacts to two system broadcasts by posting work to the main looper using the application
 * context. After boot it restores the my-place database once per install, tracked by a
 * "restore_status" preference flag. When a package is fully removed, it drops that package's
 * stored user consent. If place prediction is supported, it also removes the place categories the
 * package registered with the predictor. Any other action is logged and ignored.
 */
package com.samsung.android.intelligenceservice.useranalysis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.intelligenceservice.useranalysis.db.MyPlaceDbPreference;
import com.samsung.android.intelligenceservice.useranalysis.db.RestoreMyPlaceDb;
import com.samsung.android.intelligenceservice.useranalysis.predictor.PlacePredictor;
import com.samsung.android.intelligenceservice.useranalysis.privacy.PrivacyManager;
import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;
import com.samsung.android.intelligenceservice.useranalysis.util.FeatureManager;

public class UserAnalysisBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "UserAnalysis.MainBR";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Intent(action: " + action + ") is received.");

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // The application context is passed on because the posted tasks run after onReceive
            // has returned.
            onBootCompleted(context.getApplicationContext());
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            onPackageRemoved(context.getApplicationContext(), intent);
        }
    }

    private void onBootCompleted(Context context) {
        final Context application = context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final MyPlaceDbPreference myPlaceDbPreference = new MyPlaceDbPreference(application);
                // The flag defaults to false, so the first boot runs the restore.
                boolean isRestored = myPlaceDbPreference.getValue("restore_status", false);
                if (!isRestored) {
                    Log.d(TAG, "restore at first");
                    RestoreMyPlaceDb restoreMyPlaceDb = new RestoreMyPlaceDb(application);
                    boolean result = restoreMyPlaceDb.restore();
                    Log.d(TAG, "MyPlaceDb does exist? " + result);
                    DumpLog.put(application, "restore", "MyPlaceDb does exist? " + result);
                    // The flag is set even when restore returns false, so a missing database does
                    // not cause another attempt on later boots.
                    myPlaceDbPreference.put("restore_status", true);
                }
            }
        });
    }

    private void onPackageRemoved(Context context, Intent intent) {
        // Removals that are part of an update carry EXTRA_REPLACING=true and are skipped, so
        // consent and categories survive app updates.
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            Uri data = intent.getData();
            // The removed package arrives as a "package:" URI, whose scheme-specific part is the
            // package name; a missing URI or name means nothing is cleaned.
            String packageName = data != null ? data.getSchemeSpecificPart() : null;
            if (packageName != null) {
                final Context application = context;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PrivacyManager pm = PrivacyManager.getsInstance(application);
                        // Consent is cleared regardless of the feature check, while category
                        // removal runs only where prediction is supported.
                        pm.cleanUserConsent(packageName);
                        if (FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)) {
                            PlacePredictor placePredictor = PlacePredictor.getInstance(application);
                            placePredictor.removeAllPlaceCategories(packageName);
                        }
                    }
                });
            }
        }
    }
}
