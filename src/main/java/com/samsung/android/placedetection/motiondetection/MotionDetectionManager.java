/*
 * Tracks the device's motion state and passes each change to listeners. It uses the sensor hub
 * when the device reports one and the software activity recognizer otherwise. One shared instance
 * holds the context, the listeners and a previous/current status pair for each source, and both
 * callback objects read and update these. When the recognizer path enters STATIONARY, a
 * five-minute alarm is set; when it fires, both sources are paused and a movement detector runs
 * until it sees movement, which resumes them. startDetection calls stopDetection first, so each
 * start replaces the previous session.
 */
package com.samsung.android.placedetection.motiondetection;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.placedetection.common.alarm.ScheduleManager;
import com.samsung.android.placedetection.common.alarm.ScheduleTodoWork;
import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.motiondetection.module.MovementDetection;
import com.samsung.android.placedetection.motiondetection.module.SensorHub;
import com.samsung.android.placedetection.motiondetection.module.SrkActivityDetection;
import com.samsung.android.sdk.motion.SmotionActivityNotification;
import com.samsung.srk.dcum.recognition.service.ActivityRecognitionClient;
import com.samsung.srk.dcum.recognition.service.ActivityType;

public class MotionDetectionManager {
	private static final boolean LOW_ENERGY_MODE = true;
	/**
	 * Five minutes in milliseconds (5 * 60 * 1000 = 300000): how long the device must stay
	 * stationary before the detection modules are paused.
	 */
	private static final long DELAY = 5 * 60 * 1000L;
	private static final String TAG = "MotionDetectionManager";
	/**
	 * Name of the stationary alarm, used both to set it and to remove it.
	 */
	public static final String ALARM_TAG_NAME_MOTION = "com.samsung.android.placedetection.motiondetection.alarmtarget.motion";

	private static MotionDetectionManager mInstance = null;

	private Context mContext;
	/**
	 * Static, but recomputed on every start and resume; when true, setSteadyMode does nothing, so
	 * the sensor hub path never sets the alarm.
	 */
	private static boolean bIsAvailable_SensorHub = false;
	/**
	 * True while the stationary alarm is pending, so a second alarm is not added on top of it.
	 */
	private boolean bIsWaiting = false;
	/**
	 * Set on resume so the first reading afterwards can set the alarm again; pausing keeps the old
	 * statuses, so STATIONARY followed by STATIONARY would not count as a change.
	 */
	private boolean bIsResumed = false;

	private MotionDetectionStatus mCurrentStatus_SeonsorHub = MotionDetectionStatus.UNKNOWN;
	private MotionDetectionStatus mCurrentStatus_SRK = MotionDetectionStatus.UNKNOWN;

	private MotionDetectionStatus mPreviousStatus_SeonsorHub = MotionDetectionStatus.UNKNOWN;
	private MotionDetectionStatus mPreviousStatus_SRK = MotionDetectionStatus.UNKNOWN;

	private MotionDetectionEventListener mListener, mSensorHubListener, mSRKSListener;

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized MotionDetectionManager getInstance(){
		if(mInstance == null){
			mInstance = new MotionDetectionManager();
		}

		return mInstance;
	}

	public void startDetection(Context context, MotionDetectionEventListener listener){
		// Clears the alarm, the modules and mListener first, so passing a null listener leaves no
		// general listener.
		stopDetection();

		if(listener != null){
			mListener = listener;
		}

		if(context != null){
			Log.v(TAG, "MotionDetection Started.");
			mContext = context;
			bIsAvailable_SensorHub =
					SensorHub.getInstance().checkDeviceAvailable(mContext);

			if(LOW_ENERGY_MODE) {
				if(bIsAvailable_SensorHub) {
					SensorHub.getInstance().startMotionDetection(mContext,
							sensorHubListener);
					Log.v(getClass().getName(), "MotionDetection Module is Sensor Hub");
				} else {
					SrkActivityDetection.getInstance().start(mContext, srkARSClient);
					Log.v(getClass().getName(),
							"MotionDetection Module is SW Recognition Module");
				}
			}
		}
	}

	/**
	 * Removes the alarm only if a context was ever set; mContext itself is kept after stopping.
	 */
	public void stopDetection() {
		Log.v(TAG, "MotionDetection Stopped.");

		if(mContext != null) {
			ScheduleManager.getInstance().removeSchedule(mContext,
					ALARM_TAG_NAME_MOTION);
		}
		MovementDetection.getInstance().stopMovementDetection();
		stopDetectionSensorHub();
		stopDetectionSRKARS();

		bIsWaiting = false;
		mListener = null;
	}

	/**
	 * Unlike the stop methods, pausing keeps the listeners and the last statuses.
	 */
	private void pauseDetectionModules() {
		pauseDetectionSensorHub();
		pauseDetectionSRKARS();
	}

	/**
	 * Repeats the module choice from startDetection, because sensor hub availability may have
	 * changed while paused.
	 */
	private void resumeDetectionModules() {
		bIsResumed = true;
		if(mContext == null) {
			Log.v(TAG, "Error : Can't resum detection modules - mContext is null.");
		} else {
			bIsAvailable_SensorHub =
					SensorHub.getInstance().checkDeviceAvailable(mContext);

			if(LOW_ENERGY_MODE) {
				if(bIsAvailable_SensorHub) {
					SensorHub.getInstance().startMotionDetection(mContext,
							sensorHubListener);
					Log.v(TAG, "MotionDetection Module is Sensor Hub");
				} else {
					SrkActivityDetection.getInstance().start(mContext, srkARSClient);
					Log.v(TAG,
							"MotionDetection Module is SW Recognition Module");
				}
			}
		}
	}

	/**
	 * Does not stop anything first; if no sensor hub is available, nothing starts but the listener
	 * is still stored.
	 */
	public void startDetectionSensorHub(Context context,
			MotionDetectionEventListener listener){
		if(listener != null){
			mSensorHubListener = listener;
		}

		if(context != null){
			mContext = context;
			bIsAvailable_SensorHub =
					SensorHub.getInstance().checkDeviceAvailable(mContext);

			if(bIsAvailable_SensorHub) {
				SensorHub.getInstance().startMotionDetection(mContext,
						sensorHubListener);
			}
		}
	}

	/**
	 * Resets both statuses to UNKNOWN, so the first reading after a restart always counts as a
	 * change.
	 */
	public void stopDetectionSensorHub() {
		SensorHub.onDestroy();

		mSensorHubListener = null;
		mCurrentStatus_SeonsorHub = MotionDetectionStatus.UNKNOWN;
		mPreviousStatus_SeonsorHub = MotionDetectionStatus.UNKNOWN;
	}

	public void pauseDetectionSensorHub() {
		SensorHub.onDestroy();
	}


	public void startDetectionSRKARS(Context context,
			MotionDetectionEventListener listener){
		if(listener != null){
			mSRKSListener = listener;
		}

		if(context != null){
			mContext = context;

			SrkActivityDetection.getInstance().start(mContext, srkARSClient);
		}
	}

	public void stopDetectionSRKARS() {
		SrkActivityDetection.getInstance().stop();

		mSRKSListener = null;
		mCurrentStatus_SRK = MotionDetectionStatus.UNKNOWN;
		mPreviousStatus_SRK = MotionDetectionStatus.UNKNOWN;
	}


	public void pauseDetectionSRKARS() {
		SrkActivityDetection.getInstance().stop();
	}

	private void setSteadyMode(){
		// Needs a context for the alarm, and only arms it when the software recognizer is in use
		// and no alarm is already waiting.
		if(!bIsAvailable_SensorHub && !bIsWaiting && mContext != null){
			bIsWaiting = true;
			Log.v(TAG, "An alarm has set to see if the device is moveless.");

			// Make an alarm.
			ScheduleManager.getInstance().addSchedule(mContext,
					new ScheduleTodoWork(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							ScheduleTodoWork.TriggerTime.ELAPSED_REALTIME, DELAY, false,
							ALARM_TAG_NAME_MOTION, new ScheduleTodoWork.TodoWorkHandler() {

								@Override
								public void execute(Context context, Intent intent) {
									// Cleared first so that a later transition to STATIONARY can
									// arm a new alarm.
									bIsWaiting = false;
									Log.v(TAG, "Motion has not been changed. Stop Motion Detection.");

									if(LOW_ENERGY_MODE) {
										pauseDetectionModules();
										// The movement listener is registered after detection
										// starts; on movement it stops itself and restarts the
										// sources.
										MovementDetection.getInstance().startMovementDetection(mContext);
										MovementDetection.getInstance().setOnMovementDetectListener(new MovementDetection.MovementDetectListener() {

											@Override
											public void onMovementDetect() {
												MovementDetection.getInstance().stopMovementDetection();
												// Sets bIsResumed, so the next callback decides
												// whether the device is still stationary.
												resumeDetectionModules();
											}
										});
									}
								}
							}));
		}
	}

	private SmotionActivityNotification.ChangeListener sensorHubListener =
			new SmotionActivityNotification.ChangeListener(){

		@Override
		public void onChanged(SmotionActivityNotification.Info info) {
			// A null reading is ignored and leaves both statuses unchanged.
			if(info != null){
				mPreviousStatus_SeonsorHub = mCurrentStatus_SeonsorHub;
				mCurrentStatus_SeonsorHub = MotionDetectionStatus.convertType(info.getStatus());
				// Example: paused at STATIONARY, then resumed, and the hub reports STATIONARY
				// again; this branch goes straight to setSteadyMode and reports nothing to
				// listeners.
				if(bIsResumed) {
					bIsResumed = false;
					if(mCurrentStatus_SeonsorHub == MotionDetectionStatus.STATIONARY) {
						setSteadyMode();
						return;
					}
				}
				// Repeats of the same status are dropped, so listeners see only transitions.
				if(mPreviousStatus_SeonsorHub != mCurrentStatus_SeonsorHub){
					Log.v(TAG, "Motion changed : " + mCurrentStatus_SeonsorHub);

					// A change to UNKNOWN updates the stored status but reaches no listener and
					// does not touch the alarm.
					if(mCurrentStatus_SeonsorHub != MotionDetectionStatus.UNKNOWN){
						if(mListener != null){
							mListener.onMotionDetection(mCurrentStatus_SeonsorHub);
						}
						if(mSensorHubListener != null){
							mSensorHubListener.onMotionDetection(mCurrentStatus_SeonsorHub);
						}

						// Only the move into STATIONARY arms the alarm; staying STATIONARY does
						// not restart the countdown.
						if(LOW_ENERGY_MODE && (mCurrentStatus_SeonsorHub == MotionDetectionStatus.STATIONARY)
								&& (mPreviousStatus_SeonsorHub !=
								MotionDetectionStatus.STATIONARY)) {
							setSteadyMode();
						}

						// Leaving STATIONARY before the alarm fires cancels it, e.g. STATIONARY
						// then WALK within five minutes.
						if(bIsWaiting &&
								mCurrentStatus_SeonsorHub != MotionDetectionStatus.STATIONARY){
							ScheduleManager.getInstance().removeSchedule(mContext,
									ALARM_TAG_NAME_MOTION);
							bIsWaiting = false;
						}
					}
				}
			}
		}
	};

	private ActivityRecognitionClient srkARSClient = new ActivityRecognitionClient() {
		@Override
		public void onActivityChanged(ActivityType newActivity, byte confidence) {
			// Follows the same steps as the sensor hub listener, but keeps its own status pair and
			// its own source listener.
			mPreviousStatus_SRK = mCurrentStatus_SRK;
			mCurrentStatus_SRK = convertStatus(newActivity);

			if(bIsResumed) {
				bIsResumed = false;
				if(mCurrentStatus_SRK == MotionDetectionStatus.STATIONARY) {
					setSteadyMode();
					return;
				}
			}

			if(mPreviousStatus_SRK != mCurrentStatus_SRK) {
				Log.v(TAG, "Motion changed : " + mCurrentStatus_SRK);

				if(mCurrentStatus_SRK != MotionDetectionStatus.UNKNOWN) {
					if(mListener != null) {
						mListener.onMotionDetection(mCurrentStatus_SRK);
					}
					if(mSRKSListener != null) {
						mSRKSListener.onMotionDetection(mCurrentStatus_SRK);
					}

					if(LOW_ENERGY_MODE && (mCurrentStatus_SRK == MotionDetectionStatus.STATIONARY)
							&& (mPreviousStatus_SRK != MotionDetectionStatus.STATIONARY)) {
						setSteadyMode();
					}

					if(bIsWaiting &&
							mCurrentStatus_SRK != MotionDetectionStatus.STATIONARY) {
						ScheduleManager.getInstance().removeSchedule(mContext,
								ALARM_TAG_NAME_MOTION);
						bIsWaiting = false;
					}
				}
			}
		}
	};

	/**
	 * Maps recognizer activities to motion statuses; any activity not listed becomes UNKNOWN,
	 * which the callbacks never report.
	 */
	private MotionDetectionStatus convertStatus(ActivityType activity) {
		MotionDetectionStatus convert = MotionDetectionStatus.UNKNOWN;
		switch(activity) {
		case INACTIVE:
			convert = MotionDetectionStatus.STATIONARY;
			break;
		case WALKING:
			convert = MotionDetectionStatus.WALK;
			break;
		case JOGGING:
			convert = MotionDetectionStatus.RUN;
			break;
		case CAR_DRIVING:
			convert = MotionDetectionStatus.VEHICLE;
			break;
		default :
			convert = MotionDetectionStatus.UNKNOWN;
			break;
		}
		return convert;
	}
}
