/*
 * Finds the device's current location for place detection and hands it to one LocationEvent
 * listener. getNowLocation first tries to reuse a recent fix (the system's last known location,
 * the previous result, or the previous result again when the visible Wi-Fi access points still
 * match); otherwise it asks the network provider, falls back to GPS, and bounds each phase with a
 * 10-second timer. Every path ends in uploadLocation, which delivers the stored fix (or null) and
 * releases the static search lock. The system location service is used only after setEnabled(true)
 * and when both location permissions are granted; a passive listener registered in
 * getLocationManager also routes other apps' fixes through onLocationChanged.
 */
package com.samsung.android.placedetection.connection.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;

import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.connection.database.SharedData;
import com.samsung.android.placedetection.motion.detection.BehaviorEnum;

import java.util.List;

/**
 * LoggingLocation class to collect location data for place detection
 */
public class LoggingLocation implements LocationListener {

	private final String TAG = this.getClass().getName();

	public static final float DEFAULT_MIN_LOCATION_ACCURACY = 200.f;

	/**
	 * Single shared instance; onDestroy clears it so the next getInstance builds a fresh one with
	 * default state.
	 */
	private static LoggingLocation mInstance = null;
	/**
	 * Static so the registration outlives a single call; null means the passive listener is not
	 * registered, and getLocationManager registers it again on the next non-null return.
	 */
	private static LocationManager mLM = null;
	/**
	 * Gate read by checkPermission: while false, getLocationManager returns null and no provider
	 * is queried or requested.
	 */
	private boolean mIsEnabled = false;
	/**
	 * Latest fix kept between searches; uploadLocation drops it once it is 10 minutes old, so the
	 * listener then receives null.
	 */
	private Location mReceiveLastLocation = null;
	private LocationEvent locationEvent;

	private boolean isSearchingGPS = false;
	private boolean isSearchingNETWORK = false;

	private Context mContext = null;

	/**
	 * Space-separated BSSIDs seen right after the last delivered fix, compared later by
	 * checkWifiEnvironment; an empty string never matches.
	 */
	private String mWifiFingerprint = null;
	/**
	 * Start of the current 10-minute reuse window; a fresh request sets it to now, adopting a last
	 * known fix sets it to that fix's time.
	 */
	private long mLastRequestTime = 0;

	private static final String PROVIDER_WIFI = BehaviorEnum.PROVIDER.wifi
			.toString();
	private static final String PROVIDER_GPS = LocationManager.GPS_PROVIDER;
	private static final String PROVIDER_NETWORK = LocationManager.NETWORK_PROVIDER;
	private static final int PASSIVE_LOCATION_UPDATE_MINIMUM_INTERVAL = 60 * 1000;
	private static final float PASSIVE_LOCATION_UPDATE_MINIMUM_DISTANCE = 0;
	private static final int RESPONSE_TIME = 10 * 1000; // 10 sec
	private static final int GET_LOCATION_INTERVAL = 20 * 1000; // 20 sec
	/**
	 * Accuracy in meters: network fixes above this trigger the GPS fallback, and last known fixes
	 * must be below it to be reused.
	 */
	private static final float MIN_LOCATION_ACCURACY = 400;
	private static final long LOCATION_REUSE_TIME = 10 * 60 * 1000; // 10 min
	private static final long MIN_REQUEST_TIME = 10 * 60 * 1000; // 10 min
	/**
	 * Percent of currently scanned access points that must appear in the stored fingerprint for
	 * the place to count as unchanged.
	 */
	private static final int THRESHOLD_WIFI_SIMILARIITY = 30;
	/**
	 * Static in-progress flag: while true, getNowLocation ignores new calls until uploadLocation
	 * clears it.
	 */
	private static boolean isSearchingLocation = false;

	/**
	 * Returns the LoggingLocation class instance.
	 *
	 */
	public static synchronized LoggingLocation getInstance() {
		if (mInstance == null) {
			mInstance = new LoggingLocation();
		}
		return mInstance;
	}

	/**
	 * Stops all updates and the timer before dropping references; the listener field is left as it
	 * is on this object.
	 */
	public void onDestroy() {
		cancelRequestLocation();
		mLM = null;
		synchronized (this) {
			mInstance = null;
		}
		mReceiveLastLocation = null;
		mContext = null;
	}

	// Set Location Event Function
	public void setEventListener(LocationEvent locationEvent) {
		this.locationEvent = locationEvent;
	}

	// Return flag isSearchingLocation
	public boolean isSearchingLocation() {
		return isSearchingLocation;
	}

	/**
	 * removeUpdates(this) removes every request made with this listener, the passive one included,
	 * so mLM is cleared and the next getLocationManager registers it again; the timer is stopped
	 * so a stale onFinish cannot fire.
	 */
	private void cancelRequestLocation() {
		if (mLM != null) {
			mLM.removeUpdates(this);
			mLM = null;
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * One response window of 10 seconds; only onFinish matters, ticks do nothing.
	 */
	private CountDownTimer timer = new CountDownTimer(RESPONSE_TIME, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			Log.v(TAG, "Timer finished");
			LocationManager lm = getLocationManager();
			// isSearchingNETWORK is still true only during the network phase, so the first expiry
			// may escalate to GPS while an expiry during the GPS phase falls through to upload.
			if (mContext != null && isSearchingNETWORK && lm != null) {
				boolean isProviderGPSEnabled = false;
				try {
					isProviderGPSEnabled = lm.isProviderEnabled(PROVIDER_GPS);
				} catch (SecurityException e) {
					Log.v(TAG, e.toString());
				}
				if (isProviderGPSEnabled
						&& (boolean) SharedData.getInstance()
								.getSharedPreference(
										mContext,
										SharedData.PreferenceValue.COLLECTION_GPS,
										SharedData.ValueClassType.BOOLEAN)) {
					try {
						Log.v(TAG, "Request current location (from GPS)");
						// Removes the network request and stops this timer before restarting; mLM
						// becomes null but the local lm still holds the service to register GPS
						// on.
						cancelRequestLocation();
						lm.requestLocationUpdates(PROVIDER_GPS,
								GET_LOCATION_INTERVAL, 0, mInstance);
						isSearchingGPS = true;
						isSearchingNETWORK = false;
						timer.start();
						return;
					} catch (SecurityException e) {
						Log.v(TAG, e.toString());
					}
				}
			}
			uploadLocation();
		}
	};

	/**
	 * It manages the procedure for getting the current location
	 * 
	 */

	public void getNowLocation(Context context) {
		// Without a context nothing can be queried, so the lock is released and the listener is
		// not called.
		if (context == null) {
			setWorkLock(false);
			return;
		}
		// Returns silently while a search is running or when no listener would receive the result.
		if (locationEvent == null || isSearchingLocation) {
			return;
		}

		mContext = context;
		setWorkLock(true);

		Location lastKnownLocation = getLastKnownLocation();

		// Example: a request made 5 minutes ago keeps checkLastRequestTime true even if no fix
		// arrived, so the call reuses whatever is stored, possibly null, instead of asking again.
		if (mLastRequestTime > 0 || lastKnownLocation != null
				|| mReceiveLastLocation != null) {

			boolean checkLastRequestTime = false, checkLastKnownTime = false, checkLastReceiveTime = false;
			long curTime = System.currentTimeMillis();
			checkLastRequestTime = (curTime < mLastRequestTime
					+ LOCATION_REUSE_TIME) ? true : false;
			checkLastKnownTime = (lastKnownLocation != null && curTime < lastKnownLocation
					.getTime() + LOCATION_REUSE_TIME) ? true : false;
			checkLastReceiveTime = (mReceiveLastLocation != null && curTime < mReceiveLastLocation
					.getTime() + LOCATION_REUSE_TIME) ? true : false;

			if (checkLastRequestTime || checkLastKnownTime
					|| checkLastReceiveTime) {

				if (lastKnownLocation != null) {

					boolean checkLastKnownAccuracy = false;
					checkLastKnownAccuracy = (lastKnownLocation.getAccuracy() < MIN_LOCATION_ACCURACY) ? true
							: false;
					// Reused here to mean the stored fix is missing or older than the last known
					// one, so only a newer system fix replaces it.
					checkLastReceiveTime = (mReceiveLastLocation != null && mReceiveLastLocation
							.getTime() >= lastKnownLocation.getTime()) ? false
							: true;

					if (checkLastKnownAccuracy && checkLastKnownTime
							&& checkLastReceiveTime) {
						mReceiveLastLocation = lastKnownLocation;
						// The reuse window then runs from the fix's own time, not from now.
						mLastRequestTime = lastKnownLocation.getTime();
						Log.v(TAG,
								"Skip location request & Using lastKnownLocation, provider: "
										+ lastKnownLocation.getProvider()
										+ ", accuracy: "
										+ lastKnownLocation.getAccuracy()
										+ ", loc: "
										+ lastKnownLocation.getLatitude()
										+ " "
										+ lastKnownLocation.getLongitude());
					} else {
						Log.v(TAG,
								"Skip location request & Using prevReceiveLocation");
					}
				} else {
					Log.v(TAG,
							"Skip location request & Using prevReceiveLocation. lastKnownLocation is null");
				}
				uploadLocation();
				return;
			}
		}

		mLastRequestTime = System.currentTimeMillis();
		cancelRequestLocation();

		// A stored fix is reused when at least 30 percent of current Wi-Fi scan results were also
		// seen at that fix.
		if (mReceiveLastLocation != null
				&& checkWifiEnvironment(context, mWifiFingerprint)) {
			// Refreshing the time keeps uploadLocation from discarding the reused fix as older
			// than 10 minutes.
			mReceiveLastLocation.setTime(System.currentTimeMillis());
			uploadLocation();
			Log.v(TAG,
					"checkWifiEnvironment return true -> same place, loc: "
							+ mReceiveLastLocation.toString());
			return;
		}

		// Cleared so a search that gets no fix reports null rather than an old location.
		mReceiveLastLocation = null;

		boolean locRequest = requestLocationUpdate(context);

		if (locRequest) {
			timer.start();
		} else {
			// No provider could be requested (disabled, preference off, or no permission), so the
			// listener gets the stored fix, which was just cleared to null.
			uploadLocation();
		}
	}

	/**
	 * Network is preferred when enabled and its collection preference is on; GPS is tried only
	 * otherwise. The flag of the provider not chosen is cleared so onFinish knows which phase it
	 * is in.
	 */
	private boolean requestLocationUpdate(Context context) {
		boolean isRequestSucess = false;

		if (context != null) {
			try {
				LocationManager lm = getLocationManager();
				if (lm == null) {
					return false;
				}
				boolean isProviderGPSEnabled = lm
						.isProviderEnabled(PROVIDER_GPS);
				boolean isProviderNetworkEnabled = lm
						.isProviderEnabled(PROVIDER_NETWORK);
				if (isProviderNetworkEnabled
						&& (boolean) SharedData.getInstance()
								.getSharedPreference(
										context,
										SharedData.PreferenceValue.COLLECTION_NETWORK,
										SharedData.ValueClassType.BOOLEAN)) {
					lm.requestLocationUpdates(PROVIDER_NETWORK,
							GET_LOCATION_INTERVAL, 0, this);
					isRequestSucess = true;
					isSearchingGPS = false;
					Log.v(TAG,
							"Request current location (from Network)");
				} else if (isProviderGPSEnabled
						&& (boolean) SharedData.getInstance()
								.getSharedPreference(
										context,
										SharedData.PreferenceValue.COLLECTION_GPS,
										SharedData.ValueClassType.BOOLEAN)) {
					lm.requestLocationUpdates(PROVIDER_GPS,
							GET_LOCATION_INTERVAL, 0, this);
					isRequestSucess = true;
					isSearchingNETWORK = false;
					Log.v(TAG, "Request current location (from GPS)");
				}
			} catch (SecurityException e) {
				Log.v(TAG, e.toString());
				isRequestSucess = false;
			}
		}
		return isRequestSucess;
	}

	private Location getLastKnownLocation() {
		Location lastKnownLocation = null;

		if (mContext == null) {
			return lastKnownLocation;
		}

		try {
			LocationManager lm = getLocationManager();
			if (lm == null) {
				lastKnownLocation = null;
			} else {
				Location lastGPSLocation = lm
						.getLastKnownLocation(PROVIDER_GPS);
				Location lastNetworkLocation = lm
						.getLastKnownLocation(PROVIDER_NETWORK);

				if (lastGPSLocation != null && lastNetworkLocation != null) {
					// Network wins only if it is more than 30 seconds newer than GPS: with GPS at
					// 100 s, a network fix at 140 s is chosen, one at 120 s is not.
					lastKnownLocation = (lastNetworkLocation.getTime() > lastGPSLocation
							.getTime() + (GET_LOCATION_INTERVAL + 10 * 1000)) ? lastNetworkLocation
							: lastGPSLocation;
				} else if (lastGPSLocation != null) {
					lastKnownLocation = lastGPSLocation;
				} else if (lastNetworkLocation != null) {
					lastKnownLocation = lastNetworkLocation;
				}
			}
		} catch (SecurityException e) {
			Log.v(TAG, e.toString());
			lastKnownLocation = null;
		}

		return lastKnownLocation;
	}

	/**
	 * Sets or clears all three search flags together; the static one blocks reentry into
	 * getNowLocation.
	 */
	private void setWorkLock(boolean isStart) {
		isSearchingLocation = isStart;
		isSearchingGPS = isStart;
		isSearchingNETWORK = isStart;
	}

	private boolean checkWifiEnvironment(Context context, String prevReceiveLoc) {
		boolean samePlace = false;

		if (context == null) {
			return samePlace;
		}

		// Check Wifi
		if (prevReceiveLoc != null && prevReceiveLoc.length() > 0) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> scanList = wifiManager.getScanResults();

			int similarity = 0;
			if (scanList != null && scanList.size() > 0) {
				int count = 0;
				for (ScanResult scan : scanList) {
					// Substring test against the space-joined fingerprint string.
					if (prevReceiveLoc.contains(scan.BSSID)) {
						count++;
					}
				}
				// Integer percentage: 3 matches out of 10 scan results gives 30, exactly the
				// threshold; an empty scan list leaves it 0.
				similarity = (count * 100) / scanList.size();
			}
			if (scanList != null) {
				Log.v(TAG, "Wifi scanList: " + scanList.size()
						+ ", samePlace Probability: " + similarity);
			}
			if (similarity >= THRESHOLD_WIFI_SIMILARIITY) {
				samePlace = true;
			}
		}
		return samePlace;
	}

	/**
	 * Called when the location has changed.
	 * 
	 * @param location
	 *            The new location, as a Location object.
	 */
	public void onLocationChanged(Location location) {
		// Called for the network, GPS and passive requests alike, so a fix from another app also
		// ends a running search or is delivered on its own.
		LocationManager lm = getLocationManager();
		if (lm != null && location != null) {
			Log.v(TAG,
					"Received location: " + location.getLatitude() + ", "
							+ location.getLongitude() + ", "
							+ location.getAltitude() + ", provider: "
							+ location.getProvider() + ", accuracy: "
							+ location.getAccuracy());
			mReceiveLastLocation = location;

			// A coarse network fix (worse than 400 m) keeps the search open and switches to GPS
			// when allowed; the stored fix is kept in case GPS also fails.
			if (location.getProvider().contains(PROVIDER_NETWORK)
					&& location.getAccuracy() > MIN_LOCATION_ACCURACY) {
				boolean isProviderGPSEnabled = false;
				try {
					isProviderGPSEnabled = lm.isProviderEnabled(PROVIDER_GPS);
				} catch (SecurityException e) {
					Log.v(TAG, e.toString());
				}
				if (isProviderGPSEnabled
						&& (boolean) SharedData.getInstance()
								.getSharedPreference(
										mContext,
										SharedData.PreferenceValue.COLLECTION_GPS,
										SharedData.ValueClassType.BOOLEAN)) {
					try {
						Log.v(TAG, "Request current location (from GPS)");
						cancelRequestLocation();
						lm.requestLocationUpdates(PROVIDER_GPS,
								GET_LOCATION_INTERVAL, 0, mInstance);
						isSearchingGPS = true;
						isSearchingNETWORK = false;
						timer.start();
						return;
					} catch (SecurityException e) {
						Log.v(TAG, e.toString());
					}
				}
			}
			// The fingerprint is rebuilt after delivery, from the access points visible at this
			// fix.
			uploadLocation();

			if (mContext != null) {
				WifiManager wifiManager = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					List<ScanResult> scanList = wifiManager.getScanResults();
					// Reset even when the scan list is null, leaving an empty fingerprint that
					// checkWifiEnvironment never matches.
					mWifiFingerprint = "";
					if (scanList != null) {
						for (ScanResult scan : scanList) {
							mWifiFingerprint += scan.BSSID + " ";
						}
					}
				}
			}
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	/**
	 * Delivers the last received location to the registered listener
	 */
	private void uploadLocation() {
		// Cancelling clears mLM, so the following getLocationManager call registers the passive
		// listener again.
		cancelRequestLocation();
		// the search is over: the passive listener is registered again
		getLocationManager();
		setWorkLock(false);
		if (locationEvent != null) {
			// Example: a fix timed 10 minutes or more ago is dropped here and the listener
			// receives null.
			if (mReceiveLastLocation != null
					&& System.currentTimeMillis() >= (mReceiveLastLocation
							.getTime() + LOCATION_REUSE_TIME)) {
				mReceiveLastLocation = null;
			}
			locationEvent.onGetPosition(mReceiveLastLocation);
		}
	}

	/**
	 * It returns the last location data from LOCATION SERVICE.
	 */
	public Location getLastLocation(Context context) {
		// Sets the context only if none is stored yet, so an earlier context stays in use.
		if (mContext == null) {
			mContext = context;
		}

		return getLastKnownLocation();
	}

	/**
	 * It gets the location manager to get the last known location or change the
	 * location. On first creation it registers a passive listener to detect
	 * the location which is requested by other programs.
	 * 
	 * @return Location Manager object of Android
	 * 
	 */
	private LocationManager getLocationManager() {
		// Null result covers a missing context, setEnabled(false) or a missing permission; callers
		// treat it as no location source.
		if (mContext == null || !(checkPermission())) {
			return null;
		}

		if (mLM != null)
			return mLM;

		boolean isProviderEnabled = false;

		mLM = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		// The passive listener is registered only when mLM was null, so repeated calls do not add
		// it twice.
		isProviderEnabled = mLM
				.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
		if (isProviderEnabled) {
			Log.d(TAG, "PDLocationManager's Passive Listener registered.");
			mLM.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
					PASSIVE_LOCATION_UPDATE_MINIMUM_INTERVAL,
					PASSIVE_LOCATION_UPDATE_MINIMUM_DISTANCE, this);
		}
		return mLM;
	}

	public void setEnabled(boolean value) {
		mIsEnabled = value;
	}

	private boolean checkPermission() {
		boolean permissionCheck = false;

		if (mContext != null && mIsEnabled) {
			// Both fine and coarse location must be granted; either one alone yields false.
			permissionCheck = (ContextCompat.checkSelfPermission(mContext,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(mContext,
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

			Log.d(TAG, "Location Permission check : " + permissionCheck);
		}
		return permissionCheck;
	}

}
