/*
 * Keeps location monitors in step with the place rows of a content provider and turns fence
 * transitions into proximity broadcasts for the places. Place insert, update and delete
 * broadcasts, and consent changes, arrive through in-process receivers. They add or remove
 * geofence, Wi-Fi AP or Bluetooth device monitors through the LocationMonitor. Each monitor id it
 * returns is paired in the PlaceResolver with a place id and one location method bit. The resolver
 * also keeps a sticky value per monitor, set on enter and cleared on exit, so removing a monitor
 * while the user is inside still emits an exit. Fence and service-ready broadcasts reach the
 * shared instance through static receivers, which create it on first use.
 */
package com.samsung.android.intelligenceservice.useranalysis.detector;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.PlaceProvider;
import com.samsung.android.intelligenceservice.useranalysis.privacy.PrivacyManager;
import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;
import com.samsung.android.intelligenceservice.useranalysis.util.FeatureManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;

/**
 * <code>PlaceDetector</code> detects place(s) to monitor with location and proximity broadcast
 * for users' enter/exit to/from the place(s).
 *
 */
public class PlaceDetector {

    /**
     * Shared by the instance and both static receivers for every log call.
     */
    private static final String TAG = "UserAnalysis.PD";

    /**
     * Bounds applied by addGeoLocationPlace to a stored radius before a geofence is requested; a
     * stored radius of 0 falls back to the default instead.
     */
    private static final int GEOFENCE_RADIUS_MIN = 100;
    private static final int GEOFENCE_RADIUS_MAX = 500;
    private static final int GEOFENCE_RADIUS_DEFAULT = 200;

    /**
     * Columns read from place rows; reads look columns up by name, so order is free, but every
     * column read in updatePlaces and addPlaces(Cursor) has to be listed here.
     */
    private static final String[] PLACE_PROJECTION = new String[] {
        "_id",
        "monitoring_status",
        "location_type",
        "latitude",
        "longitude",
        "radius",
        "wifi_bssid",
        "bluetooth_mac_address",
    };

    /**
     * Set by getInstance and cleared by destroy; the static receivers reach the detector only
     * through it.
     */
    private static PlaceDetector sInstance = null;

    /**
     * get PlaceDetector instance
     *
     * @param context Context
     * @return instance of PlaceDetector
     */
    public static synchronized PlaceDetector getInstance(Context context) {
        // Created lazily on the first call; the lock makes concurrent first callers share one
        // instance, whose constructor registers the place-change receiver.
        if (sInstance == null) {
            sInstance = new PlaceDetector(context);
        }
        return sInstance;
    }

    /**
     * Unregisters the receivers before dropping the instance, so a later getInstance builds a new
     * detector and registers its receivers again.
     */
    public static void destroy() {
        if (sInstance != null) {
            sInstance.onDestroy();
            sInstance = null;
        }
    }

    /**
     * The context
     */
    private final Context mContext;

    /**
     * The resolver for place registration/unregistration.
     */
    private PlaceResolver mResolver;

    /**
     * The monitor for location place add/remove.
     */
    private LocationMonitor mMonitor;

    /**
     * should not be instantiated
     */
    private PlaceDetector(Context context) {
        mContext = context;
        mResolver = new PlaceResolver(context);
        mMonitor = new LocationMonitor(context);

        // Assigned before the receiver below is registered, because the receiver checks consent on
        // every broadcast it handles.
        mPrivacy = PrivacyManager.getsInstance(context);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

        // All three actions share one receiver; the kind of change comes from the "operation"
        // extra, not from the action.
        IntentFilter filter = new IntentFilter("com.samsung.android.internal.intelligence.useranalysis.action.USER_DEFINED_PLACE_CHANGED");
        filter.addAction("com.samsung.android.internal.intelligence.useranalysis.action.APP_PROVIDED_PLACE_CHANGED");
        filter.addAction("com.samsung.android.internal.intelligence.useranalysis.action.SYSTEM_PREDICTED_PLACE_CHANGED");

        // Registered with the local broadcast manager, so only broadcasts sent within this process
        // reach it; the consent listener is not registered here and needs a separate
        // registerPrivacyConsentChangedListener call.
        lbm.registerReceiver(mPlaceChangedListener, filter);
    }

    public void onDestroy() {
        // Unregisters the consent listener as well as the place listener, so neither keeps a
        // reference to this detector afterwards.
        unregisterPrivacyConsentChangedListener();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.unregisterReceiver(mPlaceChangedListener);
    }

    private PrivacyManager mPrivacy;
    /**
     * Null while nothing is registered; the register and unregister methods use it as their flag.
     */
    private BroadcastReceiver mPrivacyConsentChangedListener = null;

    public void registerPrivacyConsentChangedListener() {
        // Repeated calls do nothing once a listener exists, so at most one consent listener is
        // registered at a time.
        if (mPrivacyConsentChangedListener == null) {

            mPrivacyConsentChangedListener = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    // A broadcast without the "consent" extra reads as false and so removes every
                    // monitor.
                    boolean consent = intent.getBooleanExtra("consent", false);
                    if (consent) {
                        // Granting consent re-adds monitors for every monitored place row, which
                        // also covers place changes dropped while consent was withheld.
                        addAllPlaces();
                    } else {
                        removeAllPlaces();
                    }
                }
            };

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            lbm.registerReceiver(mPrivacyConsentChangedListener,
                    new IntentFilter("com.samsung.android.internal.intelligence.useranalysis.action.CONSENT_DETECTION_CHANGED"));
        }
    }

    public void unregisterPrivacyConsentChangedListener() {
        // Calling this when nothing is registered has no effect; resetting the field lets a later
        // register call create a fresh listener.
        if (mPrivacyConsentChangedListener != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            lbm.unregisterReceiver(mPrivacyConsentChangedListener);

            mPrivacyConsentChangedListener = null;
        }
    }

    /**
     * broadcast receiver for place changes.
     */
    private final BroadcastReceiver mPlaceChangedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "action : " + intent.getAction());

            // Changes arriving without consent are dropped, not queued; they are only picked up
            // again by addAllPlaces when consent is granted.
            if (!mPrivacy.isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION)) {
                Log.d(TAG, "Detection is not consented. Return without effect.");
                return;
            }

            // Operation values other than the three below fall through the switch with no effect.
            String operation = intent.getStringExtra("operation");
            if (operation == null) {
                Log.e(TAG, "operation == null");
                return;
            }

            // Each bundle describes one place; insert reads only "_id", update also reads the
            // change bits, old and new location type, name and category, and delete reads "_id",
            // name and category.
            ArrayList<Bundle> data = intent.getParcelableArrayListExtra("data");
            if (data == null) {
                Log.e(TAG, "data == null");
                return;
            }

            Log.d(TAG, "operation : " + operation);
            Log.d(TAG, "data : " + data.size() + " places changes");

            switch (operation) {
                case "insert":
                    addPlaces(context, data);
                    break;
                case "update":
                    updatePlaces(context, data);
                    break;
                case "delete":
                    removePlacesByPlaceId(data);
                    break;
            }
        }
    };

    /**
     * broadcast receiver for location service ready and fence detection
     */
    public static class SLocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action : " + action);

            // The feature check comes first; any action other than service-ready is treated as a
            // fence detection, without checking the action itself.
            if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_DETECTION)) {
                Log.d(TAG, "place detection is not supported");
            } else if (ACTION_LOCATION_SERVICE_READY.equals(action)) {
                // The location service announces it is ready, so the stored monitors are synced
                // and started again.
                PlaceDetector.getInstance(context).restoreMonitors();
            } else {
                PlaceDetector.getInstance(context).fenceDetected(context, intent);
            }
        }
    }

    /**
     * broadcast receiver for emergency mode changes
     */
    public static class EmergencyModeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            int mode;

            // A missing "reason" extra reads as -1; only the value 5 triggers any work.
            mode = intent.getIntExtra("reason", -1);
            Log.d(TAG, "action : " + action + " mode=" + mode);

            if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_DETECTION)) {
                Log.d(TAG, "place detection is not supported");
                return;
            }

            // The restart is posted to the main looper, so restartMonitors and any first creation
            // of the detector run on the main thread.
            if (mode == 5) {
                // emergency mode is disabled
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PlaceDetector.getInstance(context).restartMonitors();
                        DumpLog.put(context, "PM", "Emergency is disabled");
                    }
                });
            }
        }
    }

    /**
     * place fence is detected
     *
     * @param context Context
     * @param intent Intent
     */
    private void fenceDetected(Context context, Intent intent) {
        // A missing monitor id reads as 0, and a missing transition reads as 0, which falls into
        // the unknown-transition branch.
        int monitorId = intent.getIntExtra(EXTRA_MONITOR_ID, 0);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, 0);
        boolean isConsented = mPrivacy.isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION);

        // Logged before the consent check, so detections that are then dropped still appear in the
        // dump log.
        DumpLog.put(context, "PD", "detected " + monitorId + ", " + transition + ", " + isConsented);

        if (!isConsented) {
            Log.d(TAG, "Detection is not consented. Return without effect.");
            return;
        }

        // Transition 1 is enter and 2 is exit; the broadcast goes out before the sticky value is
        // stored, and removePlacesByMonitorId later reads that value to decide whether an exit is
        // owed.
        if (transition == 1) {
            handlePlaceProximity(context, PROXIMITY_TYPE_ENTER, monitorId);
            mResolver.setSticky(monitorId, 1); // sticky bit is "1" in case of ENTER.
        } else if (transition == 2) {
            handlePlaceProximity(context, PROXIMITY_TYPE_EXIT, monitorId);
            mResolver.setSticky(monitorId, 0); // sticky bit is "0" in case of EXIT.
        } else {
            Log.d(TAG, "Unknown transition value");
        }
    }

    /**
     * For each changed place, works out which of the three location methods need their monitor
     * replaced, removes the old monitor using the old type and status, and adds a new one from the
     * current row.
     */
    private void updatePlaces(Context context, ArrayList<Bundle> placeList) {
        for (Bundle bundle : placeList) {
            int id = bundle.getInt("_id");

            // A bit mask of changed columns, indexed by PlaceColumnEnum ordinals; 0 means nothing
            // changed, so the place is skipped without a query.
            long changedBits = bundle.getLong("changed_bit_set");
            if (changedBits == 0) {
                Log.d(TAG, "No change, place id: " + id);
                continue;
            }

            // Bit i of the long becomes BitSet index i; for example changedBits 8 sets only index
            // 3.
            BitSet changedSet = BitSet.valueOf(new long[] { changedBits });

            boolean needToUpdateGeoLocation = false;
            boolean needToUpdateWifiLocation = false;
            boolean needToUpdateBlueToothLocation = false;

            int oldLocationType = bundle.getInt("old_location_type", 0);
            int locationType = bundle.getInt("location_type");

            // A monitoring status change can switch every method on or off, so all three are
            // re-evaluated.
            if (changedSet.get(PlaceProvider.PlaceColumnEnum.MONITORING_STATUS.ordinal())) {
                needToUpdateGeoLocation = needToUpdateWifiLocation = needToUpdateBlueToothLocation = true;
            } else {
                if (changedSet.get(PlaceProvider.PlaceColumnEnum.LOCATION_TYPE.ordinal())) {
                    // XOR leaves the method bits that were toggled; old type 3 (geo and Wi-Fi) and
                    // new type 6 (Wi-Fi and Bluetooth) give 5, so geo and Bluetooth are updated
                    // and Wi-Fi only if its BSSID changed.
                    int changedLocationType = oldLocationType ^ locationType;
                    needToUpdateGeoLocation = (changedLocationType & LOCATION_METHOD_GEO_POINT) != 0;
                    needToUpdateWifiLocation = (changedLocationType & LOCATION_METHOD_WIFI_AP) != 0;
                    needToUpdateBlueToothLocation = (changedLocationType & LOCATION_METHOD_BLUETOOTH_DEVICE) != 0;
                }

                // A moved point or changed radius needs the geofence replaced even when the geo
                // bit itself did not toggle.
                if (needToUpdateGeoLocation ||
                        changedSet.get(PlaceProvider.PlaceColumnEnum.LATITUDE.ordinal()) ||
                        changedSet.get(PlaceProvider.PlaceColumnEnum.LONGITUDE.ordinal()) ||
                        changedSet.get(PlaceProvider.PlaceColumnEnum.RADIUS.ordinal())) {
                    needToUpdateGeoLocation = true;
                } else {
                    needToUpdateGeoLocation = false;
                }

                if (needToUpdateWifiLocation ||
                        changedSet.get(PlaceProvider.PlaceColumnEnum.WIFI_BSSID.ordinal())) {
                    needToUpdateWifiLocation = true;
                } else {
                    needToUpdateWifiLocation = false;
                }

                if (needToUpdateBlueToothLocation ||
                        changedSet.get(PlaceProvider.PlaceColumnEnum.BLUETOOTH_MAC_ADDRESS.ordinal())) {
                    needToUpdateBlueToothLocation = true;
                } else {
                    needToUpdateBlueToothLocation = false;
                }
            }

            Cursor cursor = null;
            // The row is queried only when some method needs work; otherwise the cursor stays null
            // and no monitor is touched.
            if (needToUpdateGeoLocation || needToUpdateWifiLocation || needToUpdateBlueToothLocation) {
                String selection = "_id=?";
                cursor = context.getContentResolver().query(
                        PlaceContract.Place.CONTENT_URI,
                        PLACE_PROJECTION,
                        selection,
                        new String[] { Integer.toString(id) },
                        null);

                Log.d(TAG, "need to update: Geo(" + needToUpdateGeoLocation + ") Wifi(" + needToUpdateWifiLocation +
                        ") BT(" + needToUpdateBlueToothLocation + ")");
            }

            // Stays 0 when no row is found, so the add branches below are skipped while removals
            // of old monitors can still run.
            int monitoringStatus = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    monitoringStatus = cursor.getInt(cursor.getColumnIndex("monitoring_status"));
                } else {
                    Log.d(TAG, "no record is found. placeId: " + id);
                    cursor.close();
                    cursor = null;
                }
            } else {
                Log.d(TAG, "cursor is null. placeId: " + id);
            }

            Log.d(TAG, "placeId(" + id + ") monitoringStatus(" + monitoringStatus + ") cursor is " +
                    ((cursor == null) ? "null" : "not null"));

            String name = bundle.getString("name");
            int category = bundle.getInt("category");

            // calculate old monitoring staus
            int oldMonitoringStatus = monitoringStatus;
            // When the status column changed, the old status is taken as the opposite of the
            // current one; a current 1 gives an old 0, so nothing is removed and the monitors are
            // only added.
            if (changedSet.get(PlaceProvider.PlaceColumnEnum.MONITORING_STATUS.ordinal())) {
                oldMonitoringStatus = (monitoringStatus == 0) ? 1 : 0;
            }

            // Removal comes before the add, so the resolver drops the old registration for this
            // method before a new monitor id is registered for it.
            if (needToUpdateGeoLocation) {
                if ((oldLocationType & LOCATION_METHOD_GEO_POINT) != 0 &&
                        oldMonitoringStatus == 1) {
                    Log.d(TAG, "remove GeoLocation of PlaceId: " + id);
                    // Removal uses the old location type, so a method that was just switched off
                    // still has its monitor removed.
                    removePlace(id, LOCATION_METHOD_GEO_POINT, name, category);
                }

                // The add uses the new location type and needs both a row and monitoring status 1.
                if ((locationType & LOCATION_METHOD_GEO_POINT) != 0) {
                    if (cursor != null && monitoringStatus == 1) {
                        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        int radius = cursor.getInt(cursor.getColumnIndex("radius"));

                        Log.d(TAG, "add GeoLocation of PlaceId: " + id);
                        addGeoLocationPlace(id, latitude, longitude, radius);
                    } else {
                        Log.d(TAG, "cursor is null or monitoring status is off");
                    }
                }
            }

            if (needToUpdateWifiLocation) {
                if ((oldLocationType & LOCATION_METHOD_WIFI_AP) != 0 &&
                        oldMonitoringStatus == 1) {
                    Log.d(TAG, "remove WifiLocation of PlaceId: " + id);
                    removePlace(id, LOCATION_METHOD_WIFI_AP, name, category);
                }

                if ((locationType & LOCATION_METHOD_WIFI_AP) != 0) {
                    if (cursor != null && monitoringStatus == 1) {
                        String bssid = cursor.getString(cursor.getColumnIndex("wifi_bssid"));

                        Log.d(TAG, "add WifiLocation of PlaceId: " + id);
                        addWifiLocationPlace(id, bssid);
                    } else {
                        Log.d(TAG, "cursor is null or monitoring status is off");
                    }
                }
            }

            if (needToUpdateBlueToothLocation) {
                if ((oldLocationType & LOCATION_METHOD_BLUETOOTH_DEVICE) != 0 &&
                        oldMonitoringStatus == 1) {
                    Log.d(TAG, "remove BtLocation of PlaceId: " + id);
                    removePlace(id, LOCATION_METHOD_BLUETOOTH_DEVICE, name, category);
                }

                if ((locationType & LOCATION_METHOD_BLUETOOTH_DEVICE) != 0) {
                    if (cursor != null && monitoringStatus == 1) {
                        String macAddress = cursor.getString(cursor.getColumnIndex("bluetooth_mac_address"));

                        Log.d(TAG, "add BtLocation of PlaceId: " + id);
                        addBluetoothLocationPlace(id, macAddress);
                    } else {
                        Log.d(TAG, "cursor is null or monitoring status is off");
                    }
                }
            }

            // Closed here on every path that kept a cursor; the no-row branch above already closed
            // its cursor and set it to null.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the new rows by id and hands them to addPlaces(Cursor), which skips methods that
     * already have monitors.
     */
    private void addPlaces(Context context, ArrayList<Bundle> placeList) {
        // one placeholder per place id
        String[] arguments = new String[placeList.size()];
        StringBuilder buf = new StringBuilder();
        // Builds one placeholder per place; ids 4 and 9 give "_id IN ( ?, ? )" with arguments "4"
        // and "9".
        for (int i = 0; i < placeList.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append("?");
            arguments[i] = String.valueOf(placeList.get(i).getInt("_id"));
        }

        String selection = "_id IN ( " + buf.toString() + " )";
        Cursor cursor = context.getContentResolver().query(
                PlaceContract.Place.CONTENT_URI,
                PLACE_PROJECTION,
                selection,
                arguments,
                null);

        // A null cursor is skipped without a log, so no monitors are added for that broadcast.
        if (cursor != null) {
            addPlaces(cursor);
            cursor.close();
        }
    }

    /**
     * Called when consent is granted; because addPlaces(Cursor) skips methods already registered,
     * repeated consent broadcasts do not create duplicate monitors.
     */
    private void addAllPlaces() {
        String selection = "monitoring_status = ?";
        String argument = String.valueOf(1);

        Cursor cursor = mContext.getContentResolver().query(
                PlaceContract.Place.CONTENT_URI,
                PLACE_PROJECTION,
                selection,
                new String[] { argument },
                null);

        if (cursor != null) {
            addPlaces(cursor);
            cursor.close();
        }
    }

    private void addGeoLocationPlace(int placeId, double lat, double lon, int radius) {
        int monitorId;

        try {
            // Clamps the radius, for example 0 becomes 200, 50 becomes 100, 800 becomes 500 and
            // 300 stays 300; a negative radius falls below the minimum and becomes 100.
            if (radius == 0) {
                radius = GEOFENCE_RADIUS_DEFAULT;
            } else if (radius < GEOFENCE_RADIUS_MIN) {
                radius = GEOFENCE_RADIUS_MIN;
            } else if (radius > GEOFENCE_RADIUS_MAX) {
                radius = GEOFENCE_RADIUS_MAX;
            }

            monitorId = mMonitor.addGeoLocation(lat, lon, radius);

            // A negative id means the monitor was not created, so only ids of 0 or more are
            // recorded in the resolver; a SecurityException likewise leaves nothing registered.
            if (monitorId >= 0) {
                mResolver.register(monitorId, placeId, LOCATION_METHOD_GEO_POINT);
                Log.d(TAG, "Place(lat, lon, radius=" + radius + ") is added for monitoring.");
            } else {
                Log.d(TAG, "Failed to monitor a place with lat/lon");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission", e);
        }
    }

    private void addWifiLocationPlace(int placeId, String bssid) {
        try {
            // The BSSID from the row is passed on as read; the id check and permission handling
            // match the geofence case.
            int monitorId = mMonitor.addWifiLocation(bssid);

            if (monitorId >= 0) {
                mResolver.register(monitorId, placeId, LOCATION_METHOD_WIFI_AP);
                Log.d(TAG, "Place(" + bssid + ") is added for monitoring.");
            } else {
                Log.d(TAG, "Failed to monitor a place(" + bssid + ")");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission", e);
        }
    }

    private void addBluetoothLocationPlace(int placeId, String bluetoothAddress) {
        try {
            // Same contract as the Wi-Fi case: nothing is registered unless a nonnegative monitor
            // id comes back.
            int monitorId = mMonitor.addBluetoothLocation(bluetoothAddress);

            if (monitorId >= 0) {
                mResolver.register(monitorId, placeId, LOCATION_METHOD_BLUETOOTH_DEVICE);
                Log.d(TAG, "Place(" + bluetoothAddress + ") is added for monitoring.");
            } else {
                Log.d(TAG, "Failed to monitor a place(" + bluetoothAddress + ")");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission", e);
        }
    }

    private void addPlaces(Cursor cursor) {
        // The registrations are read once before the loop, so monitors added while iterating are
        // not in this snapshot.
        PlaceResolver.MonitorInfo[] monitorInfos = mResolver.getAllMonitorInfos();

        // Iterates from the cursor's current position; fresh query cursors start before the first
        // row, so every row is visited.
        while (cursor.moveToNext()) {
            int monitorEnabled = cursor.getInt(cursor.getColumnIndex("monitoring_status"));
            if (monitorEnabled == 1) {
                int placeId = cursor.getInt(cursor.getColumnIndex("_id"));
                boolean hasGeoLocationRegistered = false;
                boolean hasWifiLocationRegistered = false;
                boolean hasBluetoothLocationRegistered = false;

                if (monitorInfos != null) {
                    for (PlaceResolver.MonitorInfo info : monitorInfos) {
                        // Marks which methods this place already has monitors for, so the adds
                        // below skip them.
                        if (info.placeId == placeId) {
                            switch (info.locationMethod) {
                                case LOCATION_METHOD_GEO_POINT:
                                    hasGeoLocationRegistered = true;
                                    break;
                                case LOCATION_METHOD_WIFI_AP:
                                    hasWifiLocationRegistered = true;
                                    break;
                                case LOCATION_METHOD_BLUETOOTH_DEVICE:
                                    hasBluetoothLocationRegistered = true;
                                    break;
                            }

                            // Stops scanning once all three methods are found, since nothing more
                            // can change.
                            if (hasGeoLocationRegistered &&
                                    hasWifiLocationRegistered &&
                                    hasBluetoothLocationRegistered) {
                                break;
                            }
                        }
                    }
                }

                int locationType = cursor.getInt(cursor.getColumnIndex("location_type"));

                // Adds a monitor only for methods that are set in location_type and not yet
                // registered.
                if (!hasGeoLocationRegistered && (locationType & LOCATION_METHOD_GEO_POINT) != 0) {
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    int radius = cursor.getInt(cursor.getColumnIndex("radius"));
                    addGeoLocationPlace(placeId, latitude, longitude, radius);
                }

                if (!hasWifiLocationRegistered && (locationType & LOCATION_METHOD_WIFI_AP) != 0) {
                    String bssid = cursor.getString(cursor.getColumnIndex("wifi_bssid"));
                    addWifiLocationPlace(placeId, bssid);
                }

                if (!hasBluetoothLocationRegistered && (locationType & LOCATION_METHOD_BLUETOOTH_DEVICE) != 0) {
                    String macAddress = cursor.getString(cursor.getColumnIndex("bluetooth_mac_address"));
                    addBluetoothLocationPlace(placeId, macAddress);
                }
            }
        }
    }

    private void restartMonitors() {
        // Stops and restarts every registered monitor after emergency mode ends; results are
        // logged but not acted on.
        if (!mPrivacy.isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION)) {
            Log.d(TAG, "Detection is not consented. Return without effect.");
            return;
        }

        PlaceResolver.MonitorInfo[] monitorInfos = mResolver.getAllMonitorInfos();
        if (monitorInfos == null) {
            Log.d(TAG, "No monitors to restore. Return without effects.");
            return;
        }

        // A SecurityException ends the loop, so monitors after the failing one are not restarted.
        try {
            for (PlaceResolver.MonitorInfo info : monitorInfos) {
                int result = mMonitor.stop(info.monitorId);
                Log.d(TAG, "stop monitor: result=" + result +
                        ", mid=" + info.monitorId +
                        ", pid=" + info.placeId +
                        ", m=" + info.locationMethod);
                result = mMonitor.start(info.monitorId);
                Log.d(TAG, "start monitor: result=" + result +
                        ", mid=" + info.monitorId +
                        ", pid=" + info.placeId +
                        ", m=" + info.locationMethod);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission", e);
        }
    }

    private void restoreMonitors() {
        // Runs when the location service reports ready, for example after a boot.
        if (!mPrivacy.isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION)) {
            Log.d(TAG, "Detection is not consented. Return without effect.");
            return;
        }

        LinkedList<Integer> validList = new LinkedList<Integer>();

        PlaceResolver.MonitorInfo[] monitorInfos = mResolver.getAllMonitorInfos();
        if (monitorInfos == null) {
            Log.d(TAG, "No monitors to restore. Return without effects.");
            // The sync runs even when nothing is registered, with an empty list.
            mMonitor.syncGeofenceAfterBoot(validList);
            return;
        }

        for (PlaceResolver.MonitorInfo info : monitorInfos) {
            validList.add(info.monitorId);
        }

        // Passes the ids the resolver knows before any monitor is started, so the monitor can sync
        // its geofences against that list first.
        mMonitor.syncGeofenceAfterBoot(validList);

        for (PlaceResolver.MonitorInfo info : monitorInfos) {
            // Each monitor is started after the sync; the result is logged only.
            int result = mMonitor.start(info.monitorId);
            Log.d(TAG, "restore monitor: result=" + result +
                    ", mid=" + info.monitorId +
                    ", pid=" + info.placeId +
                    ", m=" + info.locationMethod);
        }
    }

    private void removePlace(int placeId, int locationMethod, String name, int category) {
        // The resolver maps the place and method pair to a monitor id; a negative value means
        // nothing is registered for that pair.
        int monitorId = mResolver.getMonitorId(placeId, locationMethod);

        if (monitorId >= 0) {
            removePlacesByMonitorId(monitorId, placeId, locationMethod, name, category);
        } else {
            Log.d(TAG, "Place(id=" + placeId + ", m=" + locationMethod +
                    ") has not been added for monitoring.Return without effect.");
        }
    }

    private void removePlacesByMonitorId(int monitorId, int placeId, int locationMethod, String name, int category) {
        // The monitor is removed first, then the registration; the resolver returns the sticky
        // value it held.
        mMonitor.removeLocation(monitorId);
        int sticky = mResolver.unregisterByPlaceId(placeId, locationMethod);

        // A positive sticky value means the last transition was an enter, so an exit is broadcast
        // for the removed place.
        if (sticky > 0) {
            notifyPlaceProximity(placeId, name, category, locationMethod, PROXIMITY_TYPE_EXIT);
        }
    }

    private void removePlacesByPlaceId(ArrayList<Bundle> placeList) {
        for (Bundle bundle : placeList) {
            int placeId = bundle.getInt("_id");
            String name = bundle.getString("name");
            int category = bundle.getInt("category");

            // Registrations are read again for each bundle, and every method registered for the
            // place is removed, each with its own exit check.
            PlaceResolver.MonitorInfo[] monitorInfos = mResolver.getAllMonitorInfos();
            if (monitorInfos != null) {
                for (PlaceResolver.MonitorInfo info : monitorInfos) {
                    if (info.placeId == placeId) {
                        removePlacesByMonitorId(info.monitorId, placeId, info.locationMethod, name, category);
                    }
                }
                // Logged even when no registration matched the place id.
                Log.d(TAG, "Place(id: " + placeId + ") is removed from monitoring.");
            } else {
                Log.d(TAG, "Place(id: " + placeId + ") has not been added for monitoring.");
                Log.d(TAG, "Return without effect.");
            }
        }
    }

    private void removeAllPlaces() {
        // Removes every monitor and then clears the resolver in one step; unlike
        // removePlacesByMonitorId, no exit broadcasts are sent here.
        PlaceResolver.MonitorInfo[] monitorInfos = mResolver.getAllMonitorInfos();

        if (monitorInfos == null) {
            Log.d(TAG, "No places to remove from monitoring. Return without effects.");
            return;
        }

        try {
            for (PlaceResolver.MonitorInfo info : monitorInfos) {
                mMonitor.removeLocation(info.monitorId);
            }

            Log.d(TAG, monitorInfos.length + " places are removed from monitoring.");

            // Reached only when every removal succeeded; a SecurityException skips the reset, so
            // the resolver keeps its registrations.
            mResolver.reset();
        } catch (SecurityException e) {
            Log.e(TAG, "no permission", e);
        }
    }

    /**
     * Action to be broadcasted when a user is entering/exitting predefined place.
     */
    private static final String ACTION_PLACE_PROXIMITY_CHANGED =
            "com.samsung.android.internal.intelligence.useranalysis.action.PLACE_PROXIMITY_CHANGED";

    /**
     * Extra data for the predefined place name of the changed proximity.
     */
    private static final String EXTRA_NAME = "name";

    /**
     * Extra data for the predefined place category of the changed proximity.
     */
    private static final String EXTRA_CATEGORY = "category";

    /**
     * Extra data for the predefined place URI of the changed proximity.
     */
    private static final String EXTRA_URI = "uri";

    /**
     * Extra data for the type of the changed proximity.
     */
    private static final String EXTRA_PROXIMITY_TYPE = "proximity_type";

    /**
     * Receiver for the changed proximity of the predefined place.
     */
    private static final String DEDICATED_PLACE_PROXIMITY_RECEIVER =
            "com.samsung.android.providers.context";

    /**
     * Proximity type values carried in the broadcast extra; fenceDetected maps transition 1 and 2
     * onto them.
     */
    private static final int PROXIMITY_TYPE_ENTER = 1;
    private static final int PROXIMITY_TYPE_EXIT = 2;

    public static final String ACTION_LOCATION_FENCE_DETECTED =
            "com.samsung.location.action.LOCATION_FENCE_DETECTED";
    public static final String EXTRA_MONITOR_ID = "monitor_id";
    private static final String EXTRA_TRANSITION = "transition";
    public static final String ACTION_LOCATION_SERVICE_READY =
            "com.samsung.location.SERVICE_READY";
    private static final String EXTRA_LOCATION_METHOD = "location_method";

    /**
     * Distinct bits so one location_type value can combine methods; for example 5 means geo point
     * and Bluetooth device.
     */
    private static final int LOCATION_METHOD_GEO_POINT = 1;
    private static final int LOCATION_METHOD_WIFI_AP = 2;
    private static final int LOCATION_METHOD_BLUETOOTH_DEVICE = 4;

    /**
     * Broadcast the changed predefined place status.
     *
     * @param context Context
     * @param type proximity type
     * @param monitorId monitor id of the detected fence
     */
    private void handlePlaceProximity(
            Context context, int type, int monitorId) {
        // Maps the monitor id back to its place and method; an unknown id yields no broadcast.
        PlaceResolver.MonitorInfo info = mResolver.getMonitorInfo(monitorId);
        if (info == null) {
            Log.d(TAG, "Unable to get monitor info from " +
                    " monitor id(" + monitorId + ").");
            return;
        }

        // Name and category come from the current place row, not from the intent.
        Uri uri = ContentUris.withAppendedId(PlaceContract.Place.CONTENT_URI, info.placeId);
        Cursor cur = context.getContentResolver().query(
                uri,
                new String[] {
                    "name",
                    "location_type",
                    "category",
                },
                null,
                null,
                null);

        if (cur == null) {
            Log.d(TAG, "Unable to get place information for id(" + info.placeId + ").");
            return;
        }

        // No matching row, for example when the place was deleted, means no broadcast; the cursor
        // is closed before returning.
        if (cur.getCount() <= 0) {
            Log.d(TAG, "Unable to get place information for id(" + info.placeId + ").");

            cur.close();
            return;
        }

        cur.moveToFirst();

        String name = cur.getString(cur.getColumnIndex("name"));
        int category = cur.getInt(cur.getColumnIndex("category"));

        cur.close();

        // The cursor is already closed; only the copied name and category are passed on.
        notifyPlaceProximity(info.placeId, name, category, info.locationMethod, type);
    }

    private void notifyPlaceProximity(int placeId, String name, int category, int locationMethod, int type) {
        // The place URI sent as an extra is the content URI with the place id appended.
        Uri uri = ContentUris.withAppendedId(PlaceContract.Place.CONTENT_URI, placeId);

        Intent intent = new Intent();
        intent.setAction(ACTION_PLACE_PROXIMITY_CHANGED);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.putExtra(EXTRA_URI, uri.toString());
        intent.putExtra(EXTRA_PROXIMITY_TYPE, type);
        intent.putExtra(EXTRA_LOCATION_METHOD, locationMethod);
        // The target package is set, so only that package receives the broadcast.
        intent.setPackage(DEDICATED_PLACE_PROXIMITY_RECEIVER);
        mContext.sendBroadcast(intent);

        Log.d(TAG, "proximity change id=" + placeId +
                ", m=" + locationMethod + ", p=" + type);

        // Recorded in the dump log along with the detection entries written by fenceDetected.
        DumpLog.put(mContext, "PD", "notify " + placeId + ", " + locationMethod + ", " + type);
    }

    public static void dump(Context context, PrintWriter writer) {
        // Uses a fresh resolver instead of the singleton, so dumping creates no detector and
        // registers no receivers.
        new PlaceResolver(context).dump(writer);
    }
}
