package com.samsung.android.placedetection.main;

import android.content.Context;

import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.common.util.LogMessenger;
import com.samsung.android.placedetection.connection.bluetooth.BTDeviceModel;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.connection.database.SharedData;
import com.samsung.android.placedetection.connection.engine.ClusterEngine;
import com.samsung.android.placedetection.connection.location.LoggingLocation;
import com.samsung.android.placedetection.detection.module.CarDetector;
import com.samsung.android.placedetection.detection.module.DetectionData;
import com.samsung.android.placedetection.detection.module.DetectionListener;
import com.samsung.android.placedetection.detection.module.DetectionMode;
import com.samsung.android.placedetection.detection.module.DetectionType;
import com.samsung.android.placedetection.engine.cluster.ClusterData;
import com.samsung.android.placedetection.engine.cluster.ClusterManager;
import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;
import com.samsung.android.placedetection.motion.detection.BehaviorEnum;
import com.samsung.android.placedetection.motion.detection.BehaviorEventManager;
import com.samsung.android.placedetection.motion.detection.BehaviorManager;
import com.samsung.android.placedetection.motion.detection.BehaviorModel;
import com.samsung.android.placedetection.util.PDLEnumConvert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * PlaceDetectionManager<br>
 * This class is core class of this library, manage motion detection, cluster detection and send detection data.
 * <ol>
 * <li>get PlaceDetectionManager instance : {@link #getInstance()}
 * <li>start manager : {@link #startManager(Context)}
 * <li>receive detection data : {@link #setDetectionListener(DetectionListener)}
 * </ol>
 */
public class PlaceDetectionManager implements CarDetector.OnCarDetectListener {

	/** Tag string for log using by tag */
	private static final String TAG = "PlaceDetectionManager";
	/** static instance member */
	private static PlaceDetectionManager instance = null;
	/** context member */
	private Context mContext;
	/** Main application listener */
	private DetectionListener mMainListener;

	/** Home detect enable or disable */
	private boolean detect_Home = false;
	/** Work detect enable or disable */
	private boolean detect_Work = false;
	/** Other detect enable or disable */
	private boolean detect_Other = false;
	/** Car detect enable or disable */
	private boolean detect_Car = false;

	/** For low power mode, latitude when cluster event lately occurs */
	private double prevClusterLat = 0;
	/** For low power mode, longitude when cluster event lately occurs */
	private double prevClusterLon = 0;
	/** For low power mode, lately received PowerMode */
	private boolean prevLowPowerMode = false;
	/** For low power mode, set Home detection method as normal or low power */
	private boolean isLowPowerMode_Home = false;
	/** For low power mode, set Work detection method as normal or low power */
	private boolean isLowPowerMode_Work = false;

	private boolean isBehaviorStarted = false;

	/** debug purpose listener */
	private BehaviorEventManager.BehaviorEvent debugEvent;
	/** debug purpose listener using by PowerMode change */
	private BehaviorEventManager.BehaviorEvent powerModeListener;

	/**
	 * get PlaceDetectionManager single instance.</br>
	 * <p>
	 * NOTE : PlaceDetectionManager have single instance, use this method for
	 * after get instance.
	 * </p>
	 *
	 * @return PlaceDetectionManager instance, need start by
	 *         {@link #startManager(Context)} method to get place detection
	 *         data.
	 */
	public synchronized static PlaceDetectionManager getInstance() {
		// The instance is created lazily on the first call. The method is synchronized, so
		// concurrent first calls share one instance.
		if (instance == null)
			instance = new PlaceDetectionManager();

		return instance;
	}

	/**
	 * Set place listener, this listener can get place detection result.
	 *
	 * @param placeDetection The PlaceDetectionListener.
	 */
	public void setDetectionListener(DetectionListener placeDetection) {
		Log.v(TAG, "PlaceDetectionListener set");
		mMainListener = placeDetection;
	}

	/**
	 * Remove detection listener, now application cannot get detection result.
	 */
	public void removeDetectionListener() {
		Log.v(TAG, "PlaceDetectionListener removed.");
		// Both debug listeners are dropped along with the main listener.
		mMainListener = null;
		debugEvent = null;
		powerModeListener = null;
	}

	/**
	 * Start PlaceDetectionManager.<br>
	 * Loads the saved preferences and starts the enabled detections.
	 *
	 * @param context The Application context
	 */
	public void startManager(Context context) {
		if (context == null) {
			Log.v(TAG, "Error : Context is null.");
		} else {
			// Preferences are loaded first because the enable flags decide what is started below.
			setPreference(context);
			mContext = context;
			// Behavior detection runs for any enabled type, car included. Location logging runs
			// only for the place types, since car detection does not use it.
			if (detect_Home || detect_Work || detect_Other || detect_Car) {
				startBehavior(context);
				if (detect_Car) {
					CarDetector.getInstance().setOnDetectLinstener(this);
					CarDetector.getInstance().startDetection(context);
				}
			}
			if (detect_Home || detect_Work || detect_Other) {
				LoggingLocation.getInstance().setEnabled(true);
			} else {
				LoggingLocation.getInstance().setEnabled(false);
			}
		}
	}
	/**
	 * Stop PlaceDetectionManager service.</br>
	 *
	 * @param context the context for PlaceDetectionManager
	 */
	public void stopManager(Context context) {
		stopBehavior(context);
		mMainListener = null;
	}

	private void startBehavior(Context context) {
		// Both flags are checked so the listener is not registered twice. If BehaviorManager was
		// started elsewhere, nothing is done here and isBehaviorStarted stays false, so
		// stopBehavior will not stop it.
		if (!isBehaviorStarted && !BehaviorManager.getInstance().isStarted()) {
			BehaviorEventManager.getInstance().registListener(this.getClass().getName(), motionDetectionChangedEvent);
			BehaviorManager.getInstance().start(context);
			isBehaviorStarted = true;

			Log.v(TAG, "BehaviorEvent enabled.");
		}
	}

	private void stopBehavior(Context context) {
		// Only a start made by this manager is undone here.
		if (isBehaviorStarted) {
			BehaviorEventManager.getInstance().unregistListener(this.getClass().getName());
			BehaviorManager.getInstance().onDestroy(context);
			isBehaviorStarted = false;

			Log.v(TAG, "BehaviorEvent disabled.");
		}
	}

	/**
	 * Check and apply enabled preference.
	 *
	 * @param context The Application context.
	 */
	private void setPreference(Context context) {
		if (context != null) {
			detect_Home = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.PLACE_HOME,
					SharedData.ValueClassType.BOOLEAN);
			detect_Work = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.PLACE_WORK,
					SharedData.ValueClassType.BOOLEAN);
			detect_Other = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.PLACE_OTHER_ACTIVITY,
					SharedData.ValueClassType.BOOLEAN);
			detect_Car = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.PLACE_CAR,
					SharedData.ValueClassType.BOOLEAN);

			isLowPowerMode_Home = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.LOW_POWER_DETECT_HOME,
					SharedData.ValueClassType.BOOLEAN);
			isLowPowerMode_Work = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.LOW_POWER_DETECT_WORK,
					SharedData.ValueClassType.BOOLEAN);
		}
	}

	/**
	 * Update preference, Enable/Disable detection method, This method can enable or disable the detection method. </br>
	 * If all detection methods are disabled, data collection is disabled as well.</br>
	 *
	 * @param context The Application context
	 * @param type PlaceType Type would change
	 * @param enable Changing state enable or disable
	 * @return the method result include supported or not
	 */
	public PlaceDetectionEnum.ResultType setChangeDetector(Context context, DetectionType type, boolean enable) {
		Log.v(TAG, "PlaceType " + type + " set as " + enable + ".");
		PlaceDetectionEnum.ResultType returnValue;
		// The stored result decides everything below. When the type is not supported, the
		// in-memory flags and the collection settings are left unchanged.
		returnValue = setSharedData(context, PDLEnumConvert.getInstance().convertType(type), enable);

		if (returnValue != PlaceDetectionEnum.ResultType.RESULT_ERROR_NOT_SUPPORTED) {
			switch (type) {
			case PLACE_HOME:
				detect_Home = enable;
				break;
			case PLACE_WORK:
				detect_Work = enable;
				break;
			case PLACE_OTHER:
				detect_Other = enable;
				break;
			case MYCAR:
				detect_Car = enable;
				if (enable) {
					CarDetector.getInstance().setOnDetectLinstener(this);
				} else {
					CarDetector.getInstance().setOnDetectLinstener(null);
				}
				break;
			// An unknown type is reported as not supported, yet the collection settings below are
			// still rewritten from the current flags.
			default:
				returnValue = PlaceDetectionEnum.ResultType.RESULT_ERROR_NOT_SUPPORTED;
			}

			if (type == DetectionType.MYCAR) {
				if (enable) {
					CarDetector.getInstance().startDetection(context);
				} else {
					CarDetector.getInstance().stopDetection(context);
				}

				// Bluetooth collection follows car detection. It is written only when the stored
				// value differs from the new state.
				SharedData.PreferenceValue value = PDLEnumConvert.getInstance().convertType(PlaceDetectionEnum.CollectionDataType.BLUETOOTH);
				boolean isEnabledBT = (Boolean) SharedData.getInstance().getSharedPreference(context, value, SharedData.ValueClassType.BOOLEAN);
				if (isEnabledBT != enable) {
					setSharedData(context, SharedData.PreferenceValue.COLLECTION_BLUETOOTH, enable);
				}
			}

			// data collection stays on while at least one detection method is enabled
			boolean isOneMoreDetectionEnable = false;
			if (detect_Home || detect_Work || detect_Other || detect_Car) {
				isOneMoreDetectionEnable = true;
			}

			// GPS, WiFi, network and sensor collection stay on while any detection type is
			// enabled, car included.
			setSharedData(context, SharedData.PreferenceValue.COLLECTION_GPS, isOneMoreDetectionEnable);
			setSharedData(context, SharedData.PreferenceValue.COLLECTION_WIFI, isOneMoreDetectionEnable);
			setSharedData(context, SharedData.PreferenceValue.COLLECTION_NETWORK, isOneMoreDetectionEnable);
			setSharedData(context, SharedData.PreferenceValue.COLLECTION_SENSOR, isOneMoreDetectionEnable);

			// Behavior is started or stopped here only if the stored service status is true.
			// Otherwise startManager decides when the service starts.
			boolean isServiceAlive = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.SERVICE_STATUS,
					SharedData.ValueClassType.BOOLEAN);
			if (isServiceAlive) {
				if (isOneMoreDetectionEnable) {
					startBehavior(context);
				} else {
					stopBehavior(context);
				}
			}
			
			if (detect_Home || detect_Work || detect_Other) {
				LoggingLocation.getInstance().setEnabled(true);
			} else {
				LoggingLocation.getInstance().setEnabled(false);
			}
		}

		return returnValue;
	}  

	/**
	 * Change power mode in motion detection.</br>
	 *
	 * @param context The Application context
	 * @param type PlaceType Type would change
	 * @param mode detection mode,normal mode or low power mode
	 * @return the method result include supported or not
	 */
	@SuppressWarnings("static-access")
	public PlaceDetectionEnum.ResultType setChangeDetectionMode(Context context, DetectionType type, DetectionMode mode) {
		PlaceDetectionEnum.ResultType returnValue;

		boolean isLowPowerMode = false;
		if (mode == DetectionMode.LOW_POWER) {
			isLowPowerMode = true;
		}

		returnValue = SharedData.getInstance().setSharedPreference(context, PDLEnumConvert.getInstance().convertLowPowerType(type), isLowPowerMode);
		if (returnValue != PlaceDetectionEnum.ResultType.RESULT_ERROR_NOT_SUPPORTED) {
			if (type == DetectionType.PLACE_HOME) {
				isLowPowerMode_Home = isLowPowerMode;
			} else if (type == DetectionType.PLACE_WORK) {
				isLowPowerMode_Work = isLowPowerMode;
			}
			
			// The mode is re-evaluated only while behavior detection runs. It uses the last stored
			// cluster position, which is (0, 0) before any cluster event.
			if (isBehaviorStarted && BehaviorManager.getInstance().isStarted()) {
				checkBehaviorPowerMode(getSimilarCluster(prevClusterLat, prevClusterLon));
			}
		}

		return returnValue;
	}
	
	/** the listener for detect motion data */
	private BehaviorEventManager.BehaviorEvent motionDetectionChangedEvent = new BehaviorEventManager.BehaviorEvent() {
		@Override
		public void onBehaviorChanged(BehaviorModel detectionData) {
			if (detectionData != null) {
				// The debug listener sees every non-null event, before any filtering by listener,
				// context or place type.
				if (debugEvent != null) {
					debugEvent.onBehaviorChanged(detectionData);
				}

				Log.v(TAG, "Behavior Changed : " + detectionData.getMotionStatus());
				
				ClusterData detectionCluster = getSimilarCluster(detectionData.getLatitude(), detectionData.getLongitude());
				
				// The power mode is checked on every event, even when no main listener is set.
				checkBehaviorPowerMode(detectionCluster);

				if (mMainListener != null && mContext != null) {
					DetectionData detectionResult;

					if (detectionCluster != null) {
						Log.v(TAG, "Detection setting : Home - " + detect_Home + " / Work - "+ detect_Work + " / Other - " + detect_Other + " / Car - " + detect_Car);

						if (detect_Home || detect_Work || detect_Other) {
							ClusterPlaceType placeType = detectionCluster.getPlaceType();
							// UNKNOWN clusters are never reported. A known type is sent only when
							// detection for that type is enabled.
							if (placeType != ClusterPlaceType.UNKNOWN) {
								if ((detect_Home && placeType == ClusterPlaceType.HOME)
										|| (detect_Work && placeType == ClusterPlaceType.WORK)
										|| (detect_Other && placeType == ClusterPlaceType.OTHER)) {
									detectionResult = new DetectionData(detectionCluster);
									mMainListener.onDetection(detectionResult);
									Log.v(TAG, "Detection Type : " + detectionCluster.getPlaceType() + "(Probability : " + detectionCluster.getProbability());
								}
							}
						}	        
					}
				} else {
					Log.v(TAG, "This app is not foreground.");
				}
			}
		}
	};
	
	private ClusterData getSimilarCluster(double latitude, double longitude) {
		ArrayList<ClusterData> clusterDatas = ClusterEngine.getInstance().getClusterdata(mContext);
		return ClusterManager.getInstance().getSimilarCluster(latitude, longitude, clusterDatas);
	}
	
	private void checkBehaviorPowerMode(ClusterData detectionCluster) {
		if (mContext != null) {
			boolean checkLowPowerChange = false;

			if (detectionCluster != null) {
				ClusterPlaceType detectionType = detectionCluster.getPlaceType();
				if ((isLowPowerMode_Home && detectionType == ClusterPlaceType.HOME) || (isLowPowerMode_Work && detectionType == ClusterPlaceType.WORK)) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					ClusterPlaceType[] scheduleTimeTable = detectionCluster.getUserSchedule();
					// without a usable schedule the current power mode is kept
					if (scheduleTimeTable == null || scheduleTimeTable.length <= 0 || scheduleTimeTable.length > 24) {
						return;
					}

					// The schedule is indexed by hour of day, 0 to 23. Low power is chosen only
					// when the cluster's scheduled type for this hour matches the detected type.
					// For example, at 22:00 in a HOME cluster with scheduleTimeTable[22] == HOME,
					// low power is selected.
					if (scheduleTimeTable[hour] == detectionType) {
						checkLowPowerChange = true;
					}

					// Staying in low power also needs the previous cluster position to fall in
					// this cluster. A stored latitude or longitude of 0 is read as no previous
					// position, and then this check is skipped.
					if (prevLowPowerMode && checkLowPowerChange) {
						if (prevClusterLat != 0 && prevClusterLon != 0) {
							ArrayList<ClusterData> clusterData = new ArrayList<ClusterData>();
							clusterData.add(detectionCluster);

							// A one-element list asks only whether the previous position belongs
							// to the current cluster. A null result means the device has moved to
							// another place, so normal mode is used.
							ClusterData cluster = ClusterManager.getInstance().getSimilarCluster(prevClusterLat,  prevClusterLon, clusterData);
							if (cluster == null) {
								checkLowPowerChange = false;
							}
						}
					}

					// The position is kept so that setChangeDetectionMode can re-evaluate the mode
					// without a new behavior event. It is updated only for HOME or WORK clusters
					// whose low power option is on.
					prevClusterLat = detectionCluster.getLatitude();
					prevClusterLon = detectionCluster.getLongitude();
				}
			}

			// BehaviorManager is switched only when the wanted mode differs from the last applied
			// one, so repeated events in the same mode do not restart it.
			if (prevLowPowerMode != checkLowPowerChange) {
				setPowerModeChange(checkLowPowerChange);
			}
		}
	}
	
	/**
	 * The current mode is stopped before the other is started. prevLowPowerMode is set last, so
	 * later checks compare against the mode actually applied. The debug listener gets INDOOR for
	 * low power and OUTDOOR for normal.
	 */
	private void setPowerModeChange(boolean isLowPowerMode) {
		if (isLowPowerMode) {
			BehaviorManager.getInstance().stopNormalMode(mContext);
			BehaviorManager.getInstance().startLowPowerMode(mContext);
		} else {
			BehaviorManager.getInstance().stopLowPowerMode(mContext);
			BehaviorManager.getInstance().startNormalMode(mContext);
		}

		if (powerModeListener != null) {
			BehaviorModel powerMode = new BehaviorModel();
			if (isLowPowerMode) {
				powerMode.setDoor(BehaviorEnum.INOUTDOOR.INDOOR.toString());
			} else {
				powerMode.setDoor(BehaviorEnum.INOUTDOOR.OUTDOOR.toString());
			}

			powerModeListener.onBehaviorChanged(powerMode);
		}

		prevLowPowerMode = isLowPowerMode;
	}
	
	@Override
	public void onCarDetect(BTDeviceModel device, boolean inMyCar) {
		// Car events are dropped unless a context is set, car detection is enabled and a main
		// listener is present.
		if (mContext != null && detect_Car && mMainListener != null) {
			DetectionData detectionResult;

			if (inMyCar) {
				Log.v(TAG, "Car detected. Name : " + device.getName() 
						+ " / Address : " + device.getAddress() + " / Confidence : " + device.getConfidence()
						+ " / InMyCar : " + inMyCar);

				ArrayList<BTDeviceModel> Alldevices = DatabaseManager.getInstance(mContext).getBTDeviceData();
				Collections.sort(Alldevices, new VehicleTimeCompare());
				for(BTDeviceModel BTdevice : Alldevices){
					if(BTdevice.getVehicleTime() == device.getVehicleTime()){
						break;
					}
				}

				detectionResult = new DetectionData();

				detectionResult.setDetectionType(com.samsung.android.placedetection.detection.module.DetectionType.MYCAR);
				// The confidence is cast to int for the probability field.
				detectionResult.setProbability((int)device.getConfidence());
				detectionResult.setBluetoothName(device.getName());
				detectionResult.setBluetoothAddress(device.getAddress());
				detectionResult.setInMyCar(inMyCar);

				mMainListener.onDetection(detectionResult);
			} else {
				Log.v(TAG, "get off at a car");

				// Leaving the car sends only the type and the inMyCar flag, with no device data.
				detectionResult = new DetectionData();

				detectionResult.setDetectionType(com.samsung.android.placedetection.detection.module.DetectionType.MYCAR);
				detectionResult.setInMyCar(inMyCar);

				mMainListener.onDetection(detectionResult);
			}
		}
	}

	/**
	 * Apply update preference, set SharedPreference value
	 *
	 * @param context The Application context
	 * @param type Changing preference value type
	 * @param value Changing preference value
	 * @return the method result include supported or not
	 */
	@SuppressWarnings("static-access")
	private PlaceDetectionEnum.ResultType setSharedData(Context context, SharedData.PreferenceValue type, Object value) {
		PlaceDetectionEnum.ResultType returnType;
		switch (type) {
		case ACCURACY:
			returnType = SharedData.getInstance().setSharedPreference(context, type, (String) value);

			break;

		case INTERVAL:
		case INTERVAL_CLUSTER:
			returnType = SharedData.getInstance().setSharedPreference(context, type, ((Long) value).longValue());
			break;

		default:
			returnType = SharedData.getInstance().setSharedPreference(context, type, ((Boolean) value).booleanValue());
			break;
		}

		Log.v(TAG, "PreferenceValue " + type + " set as " + value);

		return returnType;
	}


	/**
	 * Using debug, set debug listener</br>
	 * this listener can get data when motion detection data changed.</br>
	 *
	 * @param behaviorEvent debug listener
	 */
	public void setDebug(BehaviorEventManager.BehaviorEvent behaviorEvent) {
		debugEvent = behaviorEvent;
	}
	/**
	 * Using debug, set debug powerMode listener</br>
	 * this listener can get data when powermode status changed.</br>
	 *
	 * @param powerModeEvent debug listener
	 */
	public void setDebugPowerMode(BehaviorEventManager.BehaviorEvent powerModeEvent) {
		powerModeListener = powerModeEvent;
	}

	/**
	 * Add log messenger, you can get PlaceDetection library log message, using messenger.</br>
	 *
	 * @param messengerKey the key the messenger is saved under
	 * @param receiver the LogMessenger
	 * @see LogMessenger
	 **/
	public void addLogMessenger(String messengerKey, LogMessenger receiver) {
		Log.addMessenger(messengerKey, receiver);
	}

	/**
	 * Release the log messenger</br>
	 *
	 *@param messengerKey request to delete
	 **/
	public void removeLogger(String messengerKey) {
		Log.removeMessenger(messengerKey);
	}

	/**
	 * Sorts by vehicle time, newest first. It compares instead of subtracting, so large time
	 * values cannot overflow the result.
	 */
	static class VehicleTimeCompare implements Comparator<BTDeviceModel> {
		@Override
		public int compare(BTDeviceModel c1, BTDeviceModel c2) {

			if (c1.getVehicleTime() > c2.getVehicleTime()) {
				return -1;
			} else if (c1.getVehicleTime() < c2.getVehicleTime()) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
