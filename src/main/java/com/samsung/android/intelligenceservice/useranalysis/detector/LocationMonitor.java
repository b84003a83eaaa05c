/*
 * Registers, starts, stops and removes geofences through the location service fetched under the
 * "sec_location" key, for three region kinds: a GPS point with a radius, a Wi-Fi BSSID and a
 * Bluetooth address. Each add method registers the fence and then starts it with a broadcast
 * PendingIntent aimed at PlaceDetector.SLocationBroadcastReceiver. If starting fails, the fence is
 * removed again. start and stop build the same intent, so stop can match the PendingIntent that
 * start handed over. Failures are logged and also recorded through DumpLog under a short tag.
 */
package com.samsung.android.intelligenceservice.useranalysis.detector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;
import com.samsung.location.SLocationManager;
import com.samsung.location.SLocationParameter;

import java.util.LinkedList;

/**
 * LocationManager interface
 */
class LocationMonitor {
  private static final String TAG = "UserAnalysis.LM";
  private static final String SEC_LOCATION_SERVICE = "sec_location";

  /**
   * The constructor may leave this null when the service is unavailable; it only logs and does not
   * throw.
   */
  private final SLocationManager mLocManager;
  private final Context mContext;

  public LocationMonitor(Context context) {
    mContext = context;
    mLocManager = (SLocationManager) mContext.getSystemService(SEC_LOCATION_SERVICE);
    if (mLocManager == null) {
      Log.e(TAG, "Unable to get the location service.");
    }
  }

  /**
   * Returns the new monitor id (zero or more) on success, otherwise the negative code from
   * addGeofence or startGeofence; for example, addGeofence returning 5 and startGeofence returning
   * -2 removes fence 5 and returns -2.
   */
  public int addGeoLocation(double latitude, double longitude, int radius) {
    // 1: GPS region
    SLocationParameter param = new SLocationParameter(1,
        latitude, longitude, radius);
    int monitorId = mLocManager.addGeofence(param);
    if (monitorId < 0) {
      Log.e(TAG, "Failed to register a fence - code(" + String.valueOf(monitorId) + ")");
      // The DumpLog tag tells the failing step apart: "ag" means registration failed, "sg" means
      // starting failed.
      DumpLog.put(mContext, "LM", "ag " + String.valueOf(monitorId));
    } else {
      int ret = start(monitorId);
      if (ret < 0) {
        Log.e(TAG, "Failed to start monitoring - code(" + String.valueOf(ret) + ")");
        // Undoing the registration matters because the caller only gets a negative code back and
        // has no id left to remove the fence with.
        mLocManager.removeGeofence(monitorId);
        DumpLog.put(mContext, "LM", "sg " + String.valueOf(ret));
        monitorId = ret;
      }
    }
    return monitorId;
  }

  /**
   * Same register-then-start flow as addGeoLocation; its DumpLog tags are "aw" and "sw".
   */
  public int addWifiLocation(String bssId) {
    // 2: Wi-Fi region
    SLocationParameter param = new SLocationParameter(2, bssId);
    int monitorId = mLocManager.addGeofence(param);
    if (monitorId < 0) {
      Log.e(TAG, "Failed to register a fence - code(" + String.valueOf(monitorId) + ")");
      DumpLog.put(mContext, "LM", "aw " + String.valueOf(monitorId));
    } else {
      int ret = start(monitorId);
      if (ret < 0) {
        Log.e(TAG, "Failed to start monitoring - code(" + String.valueOf(ret) + ")");
        mLocManager.removeGeofence(monitorId);
        DumpLog.put(mContext, "LM", "sw " + String.valueOf(ret));
        monitorId = ret;
      }
    }
    return monitorId;
  }

  /**
   * Same register-then-start flow as addGeoLocation; its DumpLog tags are "ab" and "sb".
   */
  public int addBluetoothLocation(String btAddr) {
    // 3: Bluetooth region
    SLocationParameter param = new SLocationParameter(3, btAddr);
    int monitorId = mLocManager.addGeofence(param);
    if (monitorId < 0) {
      Log.e(TAG, "Failed to register a fence - code(" + String.valueOf(monitorId) + ")");
      DumpLog.put(mContext, "LM", "ab " + String.valueOf(monitorId));
    } else {
      int ret = start(monitorId);
      if (ret < 0) {
        Log.e(TAG, "Failed to start monitoring - code(" + String.valueOf(ret) + ")");
        mLocManager.removeGeofence(monitorId);
        DumpLog.put(mContext, "LM", "sb " + String.valueOf(ret));
        monitorId = ret;
      }
    }
    return monitorId;
  }

  /**
   * Stops before removing, and still attempts the removal when stopping fails; a SecurityException
   * from either call is caught here, so callers never see it.
   */
  public void removeLocation(int monitorId) {
    try {
      int ret = stop(monitorId);
      if (ret < 0) {
        Log.e(TAG, "Failed to stop monitoring a fence - code(" + String.valueOf(ret) + ")");
      }
      ret = mLocManager.removeGeofence(monitorId);
      if (ret < 0) {
        Log.e(TAG, "Failed to unregister a fence - code(" + String.valueOf(ret) + ")");
      }
    } catch (SecurityException e) {
      Log.e(TAG, "no permission", e);
    }
  }

  public int start(int monitorId) {
    // The monitor id serves both as the request code and as the "monitor_id" extra, so each fence
    // gets its own PendingIntent and each broadcast carries the id of the fence it belongs to.
    Intent intent = new Intent(mContext, PlaceDetector.SLocationBroadcastReceiver.class);
    intent.setAction("com.samsung.location.action.LOCATION_FENCE_DETECTED");
    intent.putExtra("monitor_id", monitorId);
    // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same id and replaces its
    // extras.
    PendingIntent pIntent = PendingIntent.getBroadcast(mContext, monitorId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return mLocManager.startGeofence(monitorId, pIntent);
  }

  public int stop(int monitorId) {
    // The component, action and request code must match those in start, because
    // PendingIntent.getBroadcast then returns an equal PendingIntent for stopGeofence to match.
    Intent intent = new Intent(mContext, PlaceDetector.SLocationBroadcastReceiver.class);
    intent.setAction("com.samsung.location.action.LOCATION_FENCE_DETECTED");
    intent.putExtra("monitor_id", monitorId);
    PendingIntent pIntent = PendingIntent.getBroadcast(mContext, monitorId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return mLocManager.stopGeofence(monitorId, pIntent);
  }

  void syncGeofenceAfterBoot(LinkedList<Integer> monitorIdList) {
    // Passes the caller's list of monitor ids to the location service unchanged.
    mLocManager.syncGeofence(monitorIdList);
  }
}
