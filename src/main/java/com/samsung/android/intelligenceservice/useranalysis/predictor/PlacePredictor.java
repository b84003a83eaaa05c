/*
 * Decides whether a place-detection library should run, and turns its detections into
 * system-predicted place rows (type 3) in the place content provider. startOrStopService weighs
 * emergency mode, airplane mode, location mode, per-package enabled categories and fine-location
 * permission, then calls startService or stopService. When the library reports a detection, the
 * listener keeps the most probable candidate that passes the category's threshold and the
 * wrong-place list, then inserts or updates a row. A singleton holds the started flag, context and
 * local receiver. Static receivers and an hourly alarm call back into it, mostly on the main
 * looper.
 */
package com.samsung.android.intelligenceservice.useranalysis.predictor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.secutil.Log;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.PlaceProvider;
import com.samsung.android.intelligenceservice.useranalysis.db.DbOpenHelperWrapper;
import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;
import com.samsung.android.intelligenceservice.useranalysis.util.FeatureManager;
import com.samsung.android.placedetection.detection.module.DetectionData;
import com.samsung.android.placedetection.detection.module.DetectionListener;
import com.samsung.android.placedetection.detection.module.DetectionMode;
import com.samsung.android.placedetection.detection.module.DetectionType;
import com.samsung.android.placedetection.main.PlaceDetection;
import com.samsung.android.placedetection.main.PlaceDetectionEnum;
import com.samsung.android.placedetection.main.PlaceDetectionListCallback;
import com.sec.android.emergencymode.EmergencyManager;

import java.io.PrintWriter;
import java.util.List;

/**
 * This class is used to get the places and notify them to the clients
 */
public class PlacePredictor {
    // tag for general use
    public static final String TAG = "UserAnalysis.Predictor";

    // tag for dump
    private static final String DUMP_TAG = "Predictor";

    /**
     * Action of the hourly alarm intent aimed at PermissionChangeChecker. The same action, target
     * class and request code 0 let disablePermissionChangeChecker rebuild an equal PendingIntent,
     * so it cancels the one that enablePermissionChangeChecker scheduled.
     */
    private static final String ACTION_CHECK_PERMISSION_CHANGE
            = "com.samsung.android.intelligenceservice.ACTION_CHECK_PERMISSION_CHANGE";

    // criteria to determine the predicted place.
    // value is in percent
    private static final int[] CRITERIA_PROBABILITY = new int[] {
            40, // PlaceCategory.OTHERS
            80, // PlaceCategory.HOME
            70, // PlaceCategory.WORK
            70, // PlaceCategory.CAR
    };

    // instance
    private static PlacePredictor sInstance = null;

    // whether service is started
    private boolean mIsServiceStarted = false;

    /**
     * Replaced on every getInstance call, so it holds the context passed by the most recent
     * caller; the receivers in this class always pass the application context.
     */
    private Context mContext;

    // place changed receiver
    private PlaceChangedReceiver mPlaceChangedReceiver = null;

    /**
     * returns a place predictor instance
     * @param context
     * @return a place predictor
     */
    public static synchronized PlacePredictor getInstance(Context context) {
        // The instance is created lazily under the class lock, so concurrent first calls still
        // share one predictor and one started flag.
        if (sInstance == null) {
            sInstance = new PlacePredictor(context);
        }

        // Runs for an existing instance too, so later listeners and alarms use this newest
        // context.
        sInstance.mContext = context;

        return sInstance;
    }

    /**
     * destroys place prediction. call this method when user analysis service is stopped.
     */
    public static synchronized void destroy() {
        // Only the local place-changed receiver is dropped. The library service is not stopped and
        // sInstance is kept, so a later getInstance returns the same object with its started flag
        // unchanged.
        if (sInstance != null) {
            sInstance.onDestroy();
        }
    }

    private PlacePredictor(Context context) {
        mContext = context;
    }

    private void onDestroy() {
        unregisterPlaceChangedReceiver();
    }

    /**
     * get whether service is started
     * @return
     */
    public synchronized boolean isServiceStarted() {
        // Synchronized like startService and stopService, which write the flag, so receivers on
        // other threads read its current value.
        return mIsServiceStarted;
    }

    /**
     * Each blocking condition is checked in turn and stops the service. Only when none applies are
     * the per-category states pushed to the library, and the service starts only if some category
     * is enabled and some enabling package holds fine location.
     */
    public void startOrStopService() {
        if(EmergencyManager.isEmergencyMode(mContext)) {
            Log.d(TAG, "emergency mode, stop service");
            DumpLog.put(mContext, DUMP_TAG, "emergency mode, stop service");
            stopService();
        } else if (Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1) == 1) {
            Log.d(TAG, "airplane mode, stop service");
            DumpLog.put(mContext, DUMP_TAG, "airplane mode, stop service");
            stopService();
        } else if (Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.LOCATION_MODE, -1) == Settings.Secure.LOCATION_MODE_OFF) {
            // A missing location-mode setting yields -1, which does not equal LOCATION_MODE_OFF,
            // so only an explicit off stops the service here.
            Log.d(TAG, "LOCATION_MODE_OFF");
            DumpLog.put(mContext, DUMP_TAG, "LOCATION_MODE_OFF, stop service");
            stopService();
        } else {
            PlaceCategoryManager categoryManager = new PlaceCategoryManager(mContext);
            // set the state of prediction
            boolean[] isEnabled = categoryManager.getEnabledState();
            // This call also enables or disables every detection type in the library as a side
            // effect, so the library is configured even when the service is stopped just below.
            boolean needToStart = setPredictionEnabled(isEnabled);
            if (needToStart) {
                // A category can stay enabled while no enabling app holds fine location; the
                // service then stays stopped, and the hourly permission alarm keeps running
                // startOrStopService until a grant shows up.
                if (!existsLocationPermissionGrantedApp()) {
                    Log.d(TAG, "CHECK LOCATION PERMISSION: no granted app, stop service");
                    DumpLog.put(mContext, DUMP_TAG, "CHECK LOCATION PERMISSION: no granted app, stop service");
                    stopService();
                } else {
                    // start service
                    DumpLog.put(mContext, DUMP_TAG, "service is started by startOrStopService()");
                    startService();
                }
            } else {
                DumpLog.put(mContext, DUMP_TAG, "service is stopped by startOrStopService()");
                stopService();
            }
        }
    }

    /**
     * The null check makes registration idempotent, so repeated starts do not register twice.
     * LocalBroadcastManager only delivers broadcasts sent through it in this process.
     */
    private void registerPlaceChangedReceiver() {
        if (mPlaceChangedReceiver == null) {
            mPlaceChangedReceiver = new PlaceChangedReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mPlaceChangedReceiver,
                    new IntentFilter(
                            "com.samsung.android.internal.intelligence.useranalysis.action.USER_DEFINED_PLACE_CHANGED"));
        }
    }

    /**
     * Clearing the field lets a later startService register a fresh receiver.
     */
    private void unregisterPlaceChangedReceiver() {
        if (mPlaceChangedReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPlaceChangedReceiver);
            mPlaceChangedReceiver = null;
        }
    }

    /**
     * enables prediction if any category is enabled,
     * which implies automatically start if it is not started.
     * @param categories set of categories to be added
     */
    public void addPlaceCategories(String packageId, int[] categories) {
        // The package's categories are stored first, so getEnabledState below already includes
        // them along with those of every other package.
        PlaceCategoryManager categoryManager = new PlaceCategoryManager(mContext);
        categoryManager.addPlaceCategories(packageId, categories);
        // set the state of prediction
        boolean[] isEnabled = categoryManager.getEnabledState();
        boolean needToStart = setPredictionEnabled(isEnabled);
        if (needToStart) {
            // The manifest receivers for airplane/location mode and Bluetooth are switched on
            // before starting, so those broadcasts reach the app while any category is enabled;
            // removePlaceCategories switches them off again.
            setBroadcastReceiverState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            Log.d(TAG, "enable BR");
            // start prediction
            new Handler(Looper.getMainLooper()).post(new Runnable () {
                @Override
                public void run() {
                    DumpLog.put(mContext, DUMP_TAG, "service started by addPlaceCategories()");
                    startService();
                }
            });
        }
    }

    /**
     * removes all categories for {@param packageId}
     * @param packageId
     */
    public void removeAllPlaceCategories(String packageId) {
        // Passes all four category numbers, so after this call the package enables none of them.
        removePlaceCategories(packageId, new int[] {
                1, // HOME
                2, // WORK
                3, // CAR
                0, // OTHERS
        });
    }

    /**
     * stops prediction if no category is enabled.
     * @param categories set of categories to be removed
     */
    public void removePlaceCategories(String packageId, int[] categories) {
        // Other packages' categories are untouched, so the service keeps running while any package
        // still enables a category. setPredictionEnabled still disables the detection types nobody
        // enables any more.
        PlaceCategoryManager categoryManager = new PlaceCategoryManager(mContext);
        categoryManager.removePlaceCategories(packageId, categories);
        // set the state of prediction
        boolean[] isEnabled = categoryManager.getEnabledState();
        boolean needToStart = setPredictionEnabled(isEnabled);
        if (!needToStart) {
            DumpLog.put(mContext, DUMP_TAG, "service stopped by removePlaceCategories()");
            stopService();
            // The receivers are disabled after the stop, so airplane, location or Bluetooth
            // changes cannot restart prediction while no category is enabled.
            setBroadcastReceiverState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            Log.d(TAG, "disable BR");
        }
    }

    /**
     * this method is called when listener receives a place
     * @param context
     * @param type
     */
    private static void determinePredictedPlace(Context context, DetectionType type) {
        // Reads the library's whole candidate list for this detection type, not just the item the
        // listener received.
        List<DetectionData> list = PlaceDetection.getInstance().getDetectionList(context, type);
        if (list == null || list.size() == 0) {
            Log.d(TAG, "It failed to get place list");
            DumpLog.put(context, DUMP_TAG, "no place list");
            return;
        }

        // The category number indexes CRITERIA_PROBABILITY and selects the wrong-place list; any
        // type outside home, work and car maps to 0.
        int category = toPlaceCategory(type);

        DetectionData bestModel = null;

        // place comparer to check the overlap of wrong places and the predicted places
        UserFeedbackManager.PlaceComparer placeComparer = new UserFeedbackManager.PlaceComparer(context, category);

        for(DetectionData model : list) {
            // Thresholds are percentages per category. For home (1) the bar is 80, so a candidate
            // at 75 is skipped; for others (0) it is 40.
            if(model.getProbability() < CRITERIA_PROBABILITY[category]) {
                continue;
            }

            // Only a candidate that would beat the current best is checked against the wrong-place
            // list. With candidates 90 (marked wrong) then 85, the 90 is skipped and 85 becomes
            // best. A tie keeps the earlier candidate because the test is strictly greater.
            if(bestModel == null || model.getProbability() > bestModel.getProbability()) {
                if (placeComparer.isWrongPlace(model)) {
                    Log.d(TAG, "predicted place is ignored because it is in the wrong place list");
                    continue;
                }
                bestModel = model;
            }
        }

        if(bestModel != null) {
            // The chosen candidate's own detection type decides which category row is written.
            insertOrUpdatePredictedPlace(context, bestModel);
        } else {
            Log.d(TAG, "predicted place is not found");
            DumpLog.put(context, DUMP_TAG, "no place to meet the criteria");
        }
    }

    /**
     * Finds the existing system-predicted row for the category; only the first returned row is
     * read, and the cursor is closed on both branches.
     */
    private static void insertOrUpdatePredictedPlace(Context context, DetectionData bestModel) {
        int category = toPlaceCategory(bestModel.getDetectionType());

        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {
                "_id",
                "latitude",
                "longitude",
                "bluetooth_name",
                "bluetooth_mac_address",
        };
        String selection = "type=3 AND category=?";
        String[] selectionArgs = new String[] {Integer.toString(category)};

        Cursor cursor = resolver.query(PlaceContract.Place.CONTENT_URI, projection, selection, selectionArgs, null);
        int id = -1;
        // Car (category 3) is identified by a Bluetooth device; every other category by
        // coordinates.
        if (category != 3) {
            // The zeros are only placeholders: with no row found, id stays -1 and the insert
            // branch never reads them.
            double latitude = 0, longitude = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                    latitude = cursor.getDouble(1);
                    longitude = cursor.getDouble(2);
                }
                cursor.close();
            }
            if (id < 0) {
                insertLatLonPlace(context, getNameOf(bestModel.getDetectionType()), category,
                        bestModel.getLatitude(), bestModel.getLongitude());
            } else {
                // check the distance
                float[] result = new float[1];
                Location.distanceBetween(latitude, longitude,
                        bestModel.getLatitude(), bestModel.getLongitude(), result);
                // distanceBetween gives metres. A new fix 100 m from the stored point is ignored,
                // while one 200 m away replaces it, so small shifts in the prediction do not
                // rewrite the row.
                if (result[0] > 150) {
                    updateLatLonPlace(context, id, bestModel.getLatitude(), bestModel.getLongitude());
                } else {
                    Log.d(TAG, "update of the predicted place is ignored");
                    DumpLog.put(context, DUMP_TAG, "update is ignored");
                }
            }
        } else {
            String existingBTName = null, existingBTMacAddress = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                    existingBTName = cursor.getString(3);
                    existingBTMacAddress = cursor.getString(4);
                }
                cursor.close();
            }
            // update bluetooth information
            if (id < 0) {
                insertBtPlace(context, getNameOf(bestModel.getDetectionType()), category,
                        bestModel.getBluetoothName(), bestModel.getBluetoothAddress());
            } else if (existingBTName != null && existingBTMacAddress != null
                    && (!existingBTName.equals(bestModel.getBluetoothName())
                    || !existingBTMacAddress.equals(bestModel.getBluetoothAddress()))) {
                updateBtPlace(context, id, bestModel.getBluetoothName(), bestModel.getBluetoothAddress());
            }
        }
    }

    /**
     * Inserts with type 3, the value every query in this class uses for predicted rows.
     * location_type 1 is the coordinate bit that configPowerConsumptionMode tests for non-car
     * categories. Provider is this app's package.
     */
    private static void insertLatLonPlace(Context context, String name, int category, double latitude, double longitude) {
        final ContentValues values = new ContentValues();

        values.put("timestamp_utc", System.currentTimeMillis());
        values.put("type", 3);
        values.put("name", name);
        values.put("category", category);
        values.put("location_type", 1);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("radius", 0);
        values.put("monitoring_status", 0);
        values.put("provider", context.getPackageName());

        // A null Uri means the provider did not insert the row; the failure is only logged, and
        // the next detection will try again.
        final Uri uri = context.getContentResolver().insert(PlaceContract.Place.CONTENT_URI, values);
        if (uri == null) {
            Log.e(TAG, "It failed to insert a predicted place: " + name);
            DumpLog.put(context, DUMP_TAG, "failed to insert");
        } else {
            DumpLog.put(context, DUMP_TAG, "Succeeded to insert: " + uri.toString());
        }
    }

    /**
     * Only the timestamp and coordinates change; name, category and type are left as inserted.
     */
    private static void updateLatLonPlace(Context context, int id, double latitude, double longitude) {
        final ContentValues values = new ContentValues();

        values.put("timestamp_utc", System.currentTimeMillis());
        values.put("latitude", latitude);
        values.put("longitude", longitude);

        final int count = context.getContentResolver().update(PlaceContract.Place.CONTENT_URI, values,
                "_id=?", new String[] {Integer.toString(id)});
        // A zero count means no row matched the id, for example because it was deleted between the
        // query and this update.
        if (count == 0) {
            Log.e(TAG, "It failed to update a predicted place: id=" + id);
            DumpLog.put(context, DUMP_TAG, "failed to update");
        } else {
            DumpLog.put(context, DUMP_TAG, "Succeeded to update: lat lon");
        }
    }

    /**
     * Same row layout as insertLatLonPlace, but location_type 4 is the Bluetooth bit that
     * configPowerConsumptionMode tests for car, and no coordinates or radius are written.
     */
    private static void insertBtPlace(Context context, String name, int category,String btName, String btMacAddress) {
        final ContentValues values = new ContentValues();

        values.put("timestamp_utc", System.currentTimeMillis());
        values.put("type", 3);
        values.put("name", name);
        values.put("category", category);
        values.put("location_type", 4);
        values.put("bluetooth_name", btName);
        values.put("bluetooth_mac_address", btMacAddress);
        values.put("monitoring_status", 0);
        values.put("provider", context.getPackageName());

        final Uri uri = context.getContentResolver().insert(PlaceContract.Place.CONTENT_URI, values);
        if (uri == null) {
            Log.e(TAG, "It failed to insert a predicted place: " + name);
            DumpLog.put(context, DUMP_TAG, "failed to insert");
        } else {
            DumpLog.put(context, DUMP_TAG, "Succeeded to insert: " + uri.toString());
        }
    }

    /**
     * Only the timestamp and Bluetooth fields change; the row keeps its id, name and category.
     */
    private static void updateBtPlace(Context context, int id, String btName, String btMacAddress) {
        final ContentValues values = new ContentValues();

        values.put("timestamp_utc", System.currentTimeMillis());
        values.put("bluetooth_name", btName);
        values.put("bluetooth_mac_address", btMacAddress);

        final int count = context.getContentResolver().update(PlaceContract.Place.CONTENT_URI, values,
                "_id=?", new String[] {Integer.toString(id)});
        if (count == 0) {
            Log.e(TAG, "It failed to update a predicted place: id=" + id);
            DumpLog.put(context, DUMP_TAG, "failed to update");
        } else {
            DumpLog.put(context, DUMP_TAG, "Succeeded to update: " + btMacAddress);
        }
    }

    /**
     * Gives the name stored in new predicted rows; any other type, such as UNKNOWN, also gets
     * "Others".
     */
    private static String getNameOf(DetectionType type) {
        switch(type) {
            case MYCAR:
                return "Car";
            case PLACE_OTHER:
                return "Others";
            case PLACE_HOME: {
                return "Home";
            }
            case PLACE_WORK: {
                return "Work";
            }
            default:
                return "Others";
        }
    }

    /**
     * Maps home, work and car to 1, 2 and 3; every other type, UNKNOWN included, becomes 0.
     */
    private static int toPlaceCategory(DetectionType type) {
        switch (type) {
            case PLACE_HOME:
                return 1;
            case PLACE_WORK:
                return 2;
            case MYCAR:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Inverse of toPlaceCategory for 0 to 3. Any other number, for example a category read from a
     * row or a bundle, throws IllegalArgumentException.
     */
    private static DetectionType toPlaceType(int category) {
        switch (category) {
            case 1:
                return DetectionType.PLACE_HOME;
            case 2:
                return DetectionType.PLACE_WORK;
            case 3:
                return DetectionType.MYCAR;
            case 0:
                return DetectionType.PLACE_OTHER;
            default:
                throw new IllegalArgumentException("invalid place category: " + category);
        }
    }

    /**
     * return true if any of categories is enabled
     * @param isEnabled array of boolean representing enabled state list
     * @return boolean
     */
    private boolean setPredictionEnabled(boolean[] isEnabled) {
        // Array indices are category numbers. The loop handles every entry, but the log reads
        // indices 0 to 3 directly, so the array needs at least four entries.
        PlaceDetection placeDetection = PlaceDetection.getInstance();
        boolean needToStart = false;
        for(int i = 0; i < isEnabled.length; i++) {
            if(isEnabled[i]) {
                needToStart = true;
                // Car counts toward needToStart even with Bluetooth off. The service may then run
                // with car detection disabled until onBluetoothStateChanged enables it.
                if (i == 3) {
                    if (isBtEnabled()) {
                        placeDetection.setEnableDetection(mContext, toPlaceType(i));
                        Log.d(TAG, "car prediction is set and enabled because BT is turned on");
                    } else {
                        placeDetection.setDisableDetection(mContext, toPlaceType(i));
                        Log.d(TAG, "car prediction is set but it is disabled because BT is turned off");
                    }
                } else {
                    placeDetection.setEnableDetection(mContext, toPlaceType(i));
                }
            } else {
                placeDetection.setDisableDetection(mContext, toPlaceType(i));
            }
        }
        StringBuilder sb = new StringBuilder("setPredictionEnabled: ");
        sb.append("Home=").append(isEnabled[1]);
        sb.append(" Work=").append(isEnabled[2]);
        sb.append(" Car=").append(isEnabled[3]);
        sb.append(" Others=").append(isEnabled[0]);
        Log.d(TAG, sb.toString());
        return needToStart;
    }

    /**
     * The started flag makes repeat calls no-ops. Airplane mode and location permission are not
     * checked here; startOrStopService does those checks.
     */
    private synchronized void startService() {
        if(EmergencyManager.isEmergencyMode(mContext)) {
            // must not start prediction in UPS mode
            Log.d(TAG, "emergency or UPS mode");
        } else if (Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.LOCATION_MODE, -1) == Settings.Secure.LOCATION_MODE_OFF) {
            Log.d(TAG, "LOCATION_MODE_OFF");
        } else {
            if (mIsServiceStarted) {
                // already started
            } else {
                // start the prediction library
                PlaceDetection placeDetection = PlaceDetection.getInstance();
                // The listener is installed before the library starts; it keeps this context for
                // its calls back into the predictor.
                placeDetection.setPlaceDetectionListener(new MyPlaceDetectionListener(mContext));
                PlaceDetectionEnum.ResultType result = placeDetection.startService(mContext);
                // On failure the flag stays false, so a later startOrStopService or
                // addPlaceCategories call tries to start again.
                if (result != PlaceDetectionEnum.ResultType.RESULT_OK) {
                    String msgToLog = "failed to start service: " + result;
                    DumpLog.put(mContext, DUMP_TAG, msgToLog);
                    Log.e(TAG, msgToLog);
                } else {
                    mIsServiceStarted = true;
                    // After a successful start, power modes are set from the user-defined places,
                    // place edits are listened for, and the hourly permission alarm is scheduled.
                    // Scheduling an equal PendingIntent again replaces the earlier alarm, so
                    // starts never stack alarms.
                    configPowerConsumptionModeWithAllPlaceInfo(mContext);
                    registerPlaceChangedReceiver();

                    enablePermissionChangeChecker();

                    Log.d(TAG, "prediction start");
                }
            }
        }
    }

    /**
     * stops service in place detection library
     */
    public synchronized void stopService() {
        // The library is asked to stop even when this predictor never started it. On a failed
        // stop, the listener, flag and receiver stay as they were.
        PlaceDetection placeDetection = PlaceDetection.getInstance();
        PlaceDetectionEnum.ResultType result = placeDetection.stopService(mContext);
        if (result != PlaceDetectionEnum.ResultType.RESULT_OK) {
            String msgToLog = "failed to stop service: " + result;
            DumpLog.put(mContext, DUMP_TAG, msgToLog);
            Log.e(TAG, msgToLog);
        } else {
            placeDetection.removePlaceDetectionListener();
            mIsServiceStarted = false;
            unregisterPlaceChangedReceiver();
            Log.d(TAG, "prediction stop");
        }

        // When the stop comes from airplane mode, emergency mode or missing permission, categories
        // stay enabled, so the alarm keeps firing and PermissionChangeChecker can restart
        // prediction.
        PlaceCategoryManager placeCategoryManager = new PlaceCategoryManager(mContext);
        boolean[] isEnabled = placeCategoryManager.getEnabledState();
        // The hourly permission check is cancelled only when no category, OTHERS included, is
        // enabled, since startService schedules it whenever the service starts.
        if (!isEnabled[0]
                && !isEnabled[1]
                && !isEnabled[2]
                && !isEnabled[3]) {
            disablePermissionChangeChecker();
        }
    }

    /**
     * Returns false on a device without a Bluetooth adapter, so car detection then stays disabled.
     */
    private static boolean isBtEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * Nothing changes unless some package enables the car category; otherwise it repeats the car
     * branch of setPredictionEnabled for the new Bluetooth state.
     */
    private static void onBluetoothStateChanged(Context context) {
        PlaceCategoryManager categoryManager = new PlaceCategoryManager(context);
        if (!categoryManager.isCategoryEnabled(3)) {
            Log.d(TAG, "onBluetoothStateChanged: car is not enabled");
            return;
        }
        PlaceDetection placeDetection = PlaceDetection.getInstance();
        if (isBtEnabled()) {
            placeDetection.setEnableDetection(context, DetectionType.MYCAR);
            Log.d(TAG, "car prediction is enabled because BT is turned on");
        } else {
            placeDetection.setDisableDetection(context, DetectionType.MYCAR);
            Log.d(TAG, "car prediction is disabled because BT is turned off");
        }
    }

    /**
     * sets user feedback about the predicted place is correct or not.
     * if wrong the place is not used forever.
     * @param context
     * @param category which category of the predicted place
     * @param correct whether it correctly predicted
     */
    public static void setUserFeedback(Context context, int category, boolean correct) {
        // ignore the feedback when the predicted place is correct
        if (correct) {
            // Correct feedback leaves the predicted row and the wrong-place list untouched.
            Log.d(TAG, "user feedback for the right place is ignored");
        } else {
            // Wrong feedback records the predicted place's Bluetooth address (car) or coordinates
            // (others) as wrong, then deletes the predicted rows so determinePredictedPlace can
            // choose again.
            String[] projection = new String[] {
                    "latitude",
                    "longitude",
                    "bluetooth_mac_address",
            };

            String selection = "type=3 AND category=" + category;

            // Queries the table through the provider's internal helpers with its own open helper,
            // closed on every path below, instead of going through ContentResolver.
            DbOpenHelperWrapper dbOpenHelper = new DbOpenHelperWrapper(context);
            Cursor cursor = PlaceProvider.queryInternal(dbOpenHelper,
                    "place", projection, selection, null, null);
            if (cursor == null) {
                Log.e(TAG, "It failed to get place information: " + category);
                dbOpenHelper.close();
            } else {
                // Only the first row's location goes on the wrong-place list, yet the delete uses
                // the same selection and removes every predicted row of this category.
                if (cursor.moveToFirst()) {
                    if (category == 3) {
                        UserFeedbackManager.addWrongPlaceBluetooth(context, category,
                                cursor.getString(2));
                    } else {
                        UserFeedbackManager.addWrongPlaceGeo(context, category,
                                cursor.getDouble(0), cursor.getDouble(1));
                    }

                    // delete it at once
                    int deleteCount = PlaceProvider.deleteInternal(dbOpenHelper,
                            "place", null, selection, null);
                    Log.d(TAG, "predicted place deleted: count=" + deleteCount);
                } else {
                    Log.e(TAG, "no place information: " + category);
                }
                cursor.close();
                dbOpenHelper.close();
            }
        }
    }

    /**
     * clear user feedback to correctly predict a new place
     * @param context
     * @param category category to be cleared
     */
    public static void clearUserFeedback(Context context, int category) {
        // Only the category's wrong-place list is cleared; predicted rows already in the provider
        // stay as they are.
        UserFeedbackManager.removeWrongPlaces(context, category);
    }

    /**
     * total cleaning
     * delete all data for predictor, which means user-defined places are not deleted
     * @param context
     */
    public static void clearAllData(Context context) {
        // Clears the library's own data, then deletes only type 3 rows, so user-defined rows (type
        // 1 in configPowerConsumptionMode's query) survive.
        Log.d(TAG, "clear all predictor data");
        // delete all data on prediction's db
        PlaceDetection.getInstance().deleteAllData(context);
        // delete all system defined places
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            int count = resolver.delete(PlaceContract.Place.CONTENT_URI,
                    "type=3", null);
            Log.d(TAG, "system predicted places are removed: " + count);
        }
    }

    /**
     * A null id list covers every user-defined place. Others is then set to low power directly,
     * since that query excludes category 0.
     */
    private static void configPowerConsumptionModeWithAllPlaceInfo(Context context) {
        // set PLACE_OTHERS as low power consumption mode with all information
        configPowerConsumptionMode(context, null);
        PlaceDetection.getInstance().setDetectionMode(context, DetectionType.PLACE_OTHER,
                DetectionMode.LOW_POWER);
    }

    /**
     * With ids {5, 9} the selection becomes "type=1 AND category!=0  AND _id IN (5,9)"; with null
     * or empty ids, every user-defined non-others row is read.
     */
    private static void configPowerConsumptionMode(Context context, int[] placeIds) {
        String selection = "type=1 AND category!=0";
        if (placeIds != null && placeIds.length > 0) {
            StringBuilder inClause = new StringBuilder();
            inClause.append(" AND ").append("_id");
            inClause.append(" IN (");
            boolean first = true;
            for (int i : placeIds) {
                if (first) {
                    first = false;
                } else {
                    inClause.append(",");
                }
                inClause.append(i);
            }
            inClause.append(")");
            selection += " " + inClause.toString();
        }

        String[] projection = new String[] {
                "category",
                "location_type"
        };

        DbOpenHelperWrapper dbOpenHelper = new DbOpenHelperWrapper(context);
        Cursor cursor = PlaceProvider.queryInternal(dbOpenHelper, "place",
                projection, selection, null, null);
        if (cursor == null) {
            Log.e(TAG, "It failed to query user defined places");
            dbOpenHelper.close();
        } else {
            while (cursor.moveToNext()) {
                int category = cursor.getInt(0);
                int locationType = cursor.getInt(1);
                // bluetooth bit for car, latitude/longitude bit for the others
                int bit = (category == 3)? 4 : 1;
                if ((locationType & bit) != 0) {
                    PlaceDetection.getInstance().setDetectionMode(context, toPlaceType(category),
                            DetectionMode.LOW_POWER);
                    Log.d(TAG, "low power consumption mode: category=" + category);
                } else {
                    PlaceDetection.getInstance().setDetectionMode(context, toPlaceType(category),
                            DetectionMode.NOMAL);
                    Log.d(TAG, "normal power consumption mode: category=" + category);
                }
            }
            cursor.close();
            dbOpenHelper.close();
        }
    }

    /**
     * Switches the manifest-declared airplane/location and Bluetooth receivers together;
     * DONT_KILL_APP keeps the app's process running through the change.
     */
    private void setBroadcastReceiverState(int componentEnabledState) {
        PackageManager pm = mContext.getPackageManager();
        if (pm == null) {
            Log.d(TAG, "pm is null");
        } else {
            pm.setComponentEnabledSetting(
                    new ComponentName(mContext, AirplaneAndLocationModeReceiver.class),
                    componentEnabledState, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(
                    new ComponentName(mContext, BtConnectionReceiver.class),
                    componentEnabledState, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Returns true at the first package enabling any category that holds ACCESS_FINE_LOCATION. A
     * null package list, an empty list or a null PackageManager all give false, which stops the
     * service.
     */
    private boolean existsLocationPermissionGrantedApp() {
        PlaceCategoryManager placeCategoryManager = new PlaceCategoryManager(mContext);
        String[] pkgs = placeCategoryManager.getAllPackageIdsEnablingCategory();
        if (pkgs != null) {
            PackageManager packageManager = mContext.getPackageManager();
            if (packageManager != null) {
                for (String pkg : pkgs) {
                    if (packageManager.checkPermission(
                            Manifest.permission.ACCESS_FINE_LOCATION, pkg)
                            == PackageManager.PERMISSION_GRANTED) {
                        // this app is granted with location permission
                        return true;
                    }
                }
            } else {
                Log.e(TAG, "package manager is null");
            }
        }
        return false;
    }

    /**
     * FLAG_UPDATE_CURRENT with request code 0 gives a PendingIntent equal to earlier ones, which
     * is what lets both rescheduling and cancel match it.
     */
    private PendingIntent createPendingIntentForCheckingPermissionChange() {
        Intent intent = new Intent(ACTION_CHECK_PERMISSION_CHANGE);
        intent.setClass(mContext, PermissionChangeChecker.class);
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first check comes about an hour from now, then hourly. Inexact RTC alarms do not wake
     * the device; a missed one fires at the next wake.
     */
    private void enablePermissionChangeChecker() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, createPendingIntentForCheckingPermissionChange());
        Log.d(TAG, "enablePermissionChangeChecker");
    }

    /**
     * Cancel matches by an equal PendingIntent, so only the alarm built by
     * createPendingIntentForCheckingPermissionChange is removed.
     */
    private void disablePermissionChangeChecker() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createPendingIntentForCheckingPermissionChange());
        Log.d(TAG, "disablePermissionChangeChecker");
    }

    /**
     * Library callback installed by startService; it holds the context the predictor had when the
     * service started.
     */
    private static class MyPlaceDetectionListener implements DetectionListener {

        private final Context mContext;

        public MyPlaceDetectionListener(Context context) {
            mContext = context;
        }

        @Override
        public void onDetection(DetectionData listItem) {
            String msgToLog = "onPlaceDetection: " + listItem.getDetectionType();
            Log.d(TAG, msgToLog);
            final PlacePredictor predictor = PlacePredictor.getInstance(mContext);
            // Once no enabling app holds fine location, this detection is not stored.
            // startOrStopService is posted to the main looper and then stops the service.
            if (!predictor.existsLocationPermissionGrantedApp()) { (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    predictor.startOrStopService();
                }
            }); DumpLog.put(mContext, DUMP_TAG, "no location permission granted app");
            } else {
                DumpLog.put(mContext, DUMP_TAG, msgToLog);
                // Only the detection type is used; determinePredictedPlace reloads and filters all
                // candidates of that type.
                determinePredictedPlace(mContext, listItem.getDetectionType());
            }
        }
    }

    /**
     * The actions it receives come from its manifest filters; it is enabled and disabled by
     * setBroadcastReceiverState. It re-runs the full start/stop decision on the main looper with
     * the application context.
     */
    public static class AirplaneAndLocationModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "action received: " + intent.getAction());
            final Context appContext = context.getApplicationContext();
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // start or stop service depending on the state
                    PlacePredictor.getInstance(appContext).startOrStopService();
                }
            });
        }
    }

    /**
     * Bluetooth changes are applied only while the service runs. A later start reads the Bluetooth
     * state itself in setPredictionEnabled.
     */
    public static class BtConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)) {
                Log.d(TAG, "Place prediction is not supported");
            }

            PlacePredictor predictor = PlacePredictor.getInstance(context.getApplicationContext());
            if(predictor.isServiceStarted() == false) {
                Log.d(TAG, "BtConnectionReceiver: service is not started");
            } else {
                final Context appContext = context.getApplicationContext();
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        onBluetoothStateChanged(appContext);
                    }
                });
            }
        }
    }

    /**
     * Registered on LocalBroadcastManager only while the service is started. It expects an
     * "operation" string and a "data" list of bundles describing the changed places.
     */
    public static class PlaceChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)) {
                Log.d(TAG, "Places are changed but place prediction is not supported");
            }

            PlacePredictor predictor = PlacePredictor.getInstance(context.getApplicationContext());
            if (!predictor.isServiceStarted()) {
                Log.e(TAG, "PlaceChangedReceiver: service is not started");
            } else {
                List<Bundle> list = intent.getParcelableArrayListExtra("data");
                if(list == null || list.isEmpty()) {
                    Log.e(TAG, "it failed to get changed place");
                    return;
                }
                String operation = intent.getStringExtra("operation");
                // Insert and update are handled the same way: both reconfigure power modes for the
                // listed ids.
                switch (operation) {
                    case "insert":
                    case "update":
                        onPlaceUpdated(context.getApplicationContext(), list);
                        break;
                    case "delete":
                        onPlaceDeleted(context.getApplicationContext(), list);
                        break;
                    default:
                        Log.e(TAG, "invalid operation");
                        break;
                }
            }
        }

        /**
         * reconfigures the power consumption mode of the changed places
         * @param context
         * @param list
         */
        private void onPlaceUpdated(final Context context, final List<Bundle> list) {
            // Bundle.getInt returns 0 when "_id" is absent, so such an entry adds id 0 to the IN
            // clause.
            final int[] ids = new int[list.size()];
            int i = 0;
            for (Bundle data : list) {
                ids[i] = data.getInt("_id");
                i++;
            }

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    configPowerConsumptionMode(context, ids);
                }
            });
        }

        /**
         * Category 0 is skipped because others stays at the low-power mode set in
         * configPowerConsumptionModeWithAllPlaceInfo; a deleted home, work or car place returns
         * its category to normal mode.
         */
        private void onPlaceDeleted(final Context context, final List<Bundle> list) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    for (Bundle data : list) {
                        int category = data.getInt("category");
                        if (category == 0) {
                            continue;
                        }
                        PlaceDetection.getInstance().setDetectionMode(context,
                                toPlaceType(category), DetectionMode.NOMAL);
                        Log.d(TAG, "normal power consumption mode: category=" + category);
                    }
                }
            });
        }
    }

    /**
     * Target of the hourly alarm. Re-running the whole decision lets a revoked permission stop
     * prediction and a new grant restart it.
     */
    public static class PermissionChangeChecker extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "checking permission");

            PlacePredictor predictor = PlacePredictor.getInstance(context.getApplicationContext());
            predictor.startOrStopService();
        }
    }

    /**
     * dump
     * @param pw
     */
    public synchronized void dump(PrintWriter pw) {
        // Output order: started flag, then library candidates per type, then category and feedback
        // state.
        pw.println("[predictor]");
        pw.println("start=" + mIsServiceStarted);
        PlaceDetection placeDetection = PlaceDetection.getInstance();
        pw.println("predicted places:");
        DetectionType[] detectionTypes = new DetectionType[] {
                DetectionType.PLACE_HOME,
                DetectionType.PLACE_WORK,
                DetectionType.MYCAR,
                DetectionType.PLACE_OTHER,
                DetectionType.UNKNOWN,
        };
        // UNKNOWN is listed too, so candidates the library gives no named type also show up.
        for (DetectionType type : detectionTypes) {
            List<DetectionData> list = placeDetection.getDetectionList(mContext, type);
            for(DetectionData model : list) {
                // "%d%%" prints the probability followed by a literal percent sign, and %n ends
                // the line.
                pw.printf("t=%s, p=%d%%%n", model.getDetectionType().toString(), model.getProbability());
            }
        }

        PlaceCategoryManager categoryManager = new PlaceCategoryManager(mContext);
        categoryManager.dump(pw);

        UserFeedbackManager.dump(mContext, pw);
    }

    /**
     * import prediction db file which is filled with data for prediction
     * by calling this method, current prediction db is replaced with the passed db
     * @param dbFilePath absolute db file path
     */
    public void importPredictionDb(final String dbFilePath) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            // The import runs on the main thread after importPredictionDb returns.
            @Override
            public void run() {
                importPredictionDbImpl(dbFilePath);
            }
        });
    }

    /**
     * export prediction db file
     * @param dbFilePath absolute db file path of export directory
     */
    public void exportPredictionDb(final String dbFilePath) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            // Export is likewise deferred to the main thread, after exportPredictionDb returns.
            @Override
            public void run() {
                exportPredictionDbImpl(dbFilePath);
            }
        });
    }

    /**
     * Replaces the library's database with the given file, refreshes the Bluetooth device list and
     * starts clustering. The callback stores predicted places for home, work, car and others,
     * applying the same thresholds and wrong-place lists as live detections.
     */
    void importPredictionDbImpl(String dbFilePath) {
        PlaceDetection prediction = PlaceDetection.getInstance();
        prediction.dataBaseImport(mContext, dbFilePath);

        Log.d(TAG, "importPredictionDb: " + dbFilePath);

        // 1. bluetooth device list update
        // 2. cluster
        prediction.startBTDeviceListUpdate(mContext);
        prediction.startCluster(mContext, new PlaceDetectionListCallback() {
            @Override
            public void placeDetectionList(List<DetectionData> list) {
                // Each determinePredictedPlace call reads the library's refreshed candidate list;
                // the list passed to this callback is not used.
                Log.d(TAG, "cluster done");
                // 3. put the predicted place to user analysis db
                determinePredictedPlace(mContext, DetectionType.PLACE_HOME);
                determinePredictedPlace(mContext, DetectionType.PLACE_WORK);
                determinePredictedPlace(mContext, DetectionType.MYCAR);
                determinePredictedPlace(mContext, DetectionType.PLACE_OTHER);
            }
        });
        Log.d(TAG, "start cluster...");
    }

    void exportPredictionDbImpl(String dbFilePath) {
        Log.d(TAG, "exportPredictionDb: " + dbFilePath);
        PlaceDetection prediction = PlaceDetection.getInstance();
        // A false result is only logged; no error reaches the caller, who has already returned
        // because the export was posted.
        boolean result = prediction.dataBaseExport(mContext, dbFilePath);
        if (!result) {
            Log.e(TAG, "It failed to export prediction db");
        }
    }

}
