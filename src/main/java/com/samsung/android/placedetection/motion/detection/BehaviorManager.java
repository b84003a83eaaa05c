package com.samsung.android.placedetection.motion.detection;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.samsung.android.placedetection.common.alarm.ScheduleManager;
import com.samsung.android.placedetection.common.alarm.ScheduleTodoWork;
import com.samsung.android.placedetection.common.alarm.ScheduleTodoWork.TriggerTime;
import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.connection.location.LocationEvent;
import com.samsung.android.placedetection.connection.location.LoggingLocation;
import com.samsung.android.placedetection.motion.detection.BehaviorEnum.BehaviorTag;
import com.samsung.android.placedetection.motiondetection.MotionDetectionEventListener;
import com.samsung.android.placedetection.motiondetection.MotionDetectionManager;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import java.util.ArrayList;

/**
 * This class is responsible for user detection (motion and location).<br/>
 * Also there is a function to store user behavior DB patterns.
 */
public class BehaviorManager {
	private static BehaviorManager mInstance = null;
	
	private final String TAG = getClass().getName();
	private static final String TAG_NAME_CHECK_CYCLE_BEHAVIOR = "com.samsung.android.placedetection.alarmtarget.checkcyclebehavior";
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms between periodic STATUS_CHECK records.
	 */
	private static final long mCheckCycleTime = 30*60*1000L; // 30 min.
	
	/**
	 * Shared by the listeners below. Once onDestroy sets it to null, a location fix no longer
	 * inserts queued models.
	 */
	private static Context mContext = null;
	private boolean isStarted = false;
	
	/**
	 * Models wait here for the next location fix; each fix flushes and clears the whole queue.
	 */
	private ArrayList<BehaviorModel> waitLocationBehaviorModel = new ArrayList<BehaviorModel>();
	private MotionDetectionStatus mLastMotionDetectionStatus = MotionDetectionStatus.UNKNOWN;
	
	// Listener and listner
	private MotionDetectionEventListener motionEventListener = new MotionDetectionEventListener() {
		@Override
		public void onMotionDetection(MotionDetectionStatus detectionEvent) {			
			// Set last status for trigger cycle behavior recode.
			mLastMotionDetectionStatus = detectionEvent;
			// A motion change is queued until a location fix arrives, not written straight to the
			// database.
			writeTag(mContext, detectionEvent, BehaviorTag.MOTION_CHANGED);
			Log.v(TAG, "Activity changed to "+ detectionEvent.toString());
		}
	};
	
	private LocationEvent locationListener = new LocationEvent() {

		@Override
		public void onGetPosition(Location mLocation) {
			if ( waitLocationBehaviorModel == null )
				return;
			
			// This is the queue itself, not a copy, so the clear at the end empties what was just
			// iterated.
			ArrayList<BehaviorModel> copyTarget = waitLocationBehaviorModel;
			if ( copyTarget == null || copyTarget.size() == 0 )
				return;
			
			for (BehaviorModel insert : copyTarget) {
				// A null fix still records the queued models, with location fields left at their
				// previous values (zero for a new model).
				if ( mLocation != null ) {
					insert.setLocation(mLocation);
				}
				
				if ( mContext != null ) {
					insertDB(mContext, insert);
				}
				
				// Check Behavior status for event sending.
				BehaviorTag mBTag = insert.getBehaviorTag();
				// These tags are stored but never sent to listeners.
				if ( mBTag == BehaviorTag.UNKNOWN ||
						mBTag == BehaviorTag.SERVICE_START ||
						mBTag == BehaviorTag.SERVICE_STOP )  {
					Log.v(TAG, "Don't sned event : "+ insert.getBehaviorTag().toString());
					continue;
				}
				
				// Send event to the registered listeners.
				BehaviorEventManager.getInstance().sendEvent(insert);
			}
			
			// set cycle for behavior recode.
			int lastPosition = copyTarget.size() - 1;
			// The earlier size check guarantees at least one element. Only the last model of the
			// batch starts the next cycle.
			BehaviorModel lastModel = copyTarget.get(lastPosition);
			// This retags lastModel to STATUS_CHECK after it has already been inserted and sent.
			starChecktLocationCycle(mContext, lastModel);
			
			waitLocationBehaviorModel.clear();
		}
		
	};
	
	private ScheduleTodoWork.TodoWorkHandler todoBehaviorWork = new ScheduleTodoWork.TodoWorkHandler() {
		@Override
		public void execute(Context context, Intent triggerTarget) {
			// The field starts as UNKNOWN, not null; STATIONARY is only substituted if the field
			// was set to null.
			if ( mLastMotionDetectionStatus == null )
				mLastMotionDetectionStatus = MotionDetectionStatus.STATIONARY;
			
			BehaviorModel newTrigger = new BehaviorModel();
			newTrigger.setMotionStatus(mLastMotionDetectionStatus.toString());
			newTrigger.setBehaviorTag(BehaviorTag.STATUS_CHECK.toString());
			// Goes through startRecord, which cancels this cycle; the cycle is scheduled again
			// when the location fix arrives.
			startRecord(context, newTrigger);
		}
	};
	
	/**
	 * Gets the singleton instance.
	 *
	 * @return the instance.
	 */
	public static synchronized BehaviorManager getInstance() {
		if ( mInstance == null ) 
			mInstance = new BehaviorManager();
		return mInstance;
	}
	
	/**
	 * If the BehaviorManager is started by {@link BehaviorManager#start(Context)}, return true, either false.
	 *
	 * @return started status of {@link BehaviorManager}.
	 */
	public boolean isStarted() {
		return isStarted;
	}
	
	/**
	 * Start the BehaviorManager with Context.
	 * <br/>
	 * Starts the user behavior (motion) detection module and stores the results in the database.
	 * 
	 * @param context the Context.
	 */
	public void start(Context context) {
		// The context is set first because the listeners and writeTag read it.
		mContext = context;
		// The location listener is registered before motion detection starts, so records queued by
		// startNormalMode are flushed.
		LoggingLocation.getInstance().setEventListener(locationListener);
		writeTag(context, BehaviorTag.SERVICE_START);
		startNormalMode(mContext);
		isStarted = true;
	}

	/**
	 * Abolish the BehaviorManager and release the resources.
	 * <br/>
	 * IMPORTANT. Ensure that onDestroy is called to avoid unexpected side effects.
	 *
	 * @param context the Context context. 
	 */
	public void onDestroy(Context context) {
		// Motion detection and the cycle stop first so nothing new is queued. SERVICE_STOP is
		// written while LoggingLocation can still give a last location, and only then is
		// LoggingLocation destroyed.
		MotionDetectionManager.getInstance().stopDetection();
		stopChecktLocationCycle(context);
		
		writeTag(context, BehaviorTag.SERVICE_STOP);
		LoggingLocation.getInstance().onDestroy();
		
		mContext = null;
		isStarted = false;
	}
	
	/**
	 * Records MOTION_START and starts motion detection (normal mode).
	 */
	public void startNormalMode(Context context) {
		writeTag(context, BehaviorTag.MOTION_START);
		MotionDetectionManager.getInstance().startDetection(context, motionEventListener);
		Log.v(TAG, "Detection Module Start (Normal Mode)");
	}

	/**
	 * Records MOTION_STOP and stops motion detection (normal mode).
	 */
	public void stopNormalMode(Context context) {
		writeTag(context, BehaviorTag.MOTION_STOP);
		MotionDetectionManager.getInstance().stopDetection();
		Log.v(TAG, "Detection Module Stop (Normal Mode)");
	}
	
	/**
	 * Records the start of low power mode.
	 */
	public void startLowPowerMode(Context context) {
		writeTag(context, BehaviorTag.LOW_POWER_START);
		Log.v(TAG, "Detection Module Start (Low Power Mode)");
	}

	/**
	 * Records the stop of low power mode.
	 */
	public void stopLowPowerMode(Context context) {
		writeTag(context, BehaviorTag.LOW_POWER_STOP);
		Log.v(TAG, "Detection Module Stop (Low Power Mode)");
	}

	
	/*
	 * Method For Data recoding
	 */
	
	/** inner use method. */
	private void writeTag(Context context, BehaviorTag tag) {
		// Writes immediately with STATIONARY motion and the last known location, and neither uses
		// the location queue nor touches the cycle.
		BehaviorModel model = new BehaviorModel();
		model.setMotionStatus(MotionDetectionStatus.STATIONARY.toString());
		model.setBehaviorTag(tag.toString());
		
		Location mLastLocation = LoggingLocation.getInstance().getLastLocation(context);
		if ( mLastLocation != null )
			model.setLocation(mLastLocation);
		model.setTime(System.currentTimeMillis());
		
		insertDB(context, model);
	}
	
	/** inner use method. */
	private void writeTag(Context context, MotionDetectionStatus motionStatus, BehaviorTag tag) {
		// A null tag or motion status is ignored.
		if ( tag == null || motionStatus == null )
			return;
		
		BehaviorModel model = new BehaviorModel();
		model.setMotionStatus(motionStatus.toString());
		model.setBehaviorTag(tag.toString());
		
		startRecord(context, model);
	}
	
	/** inner use method. */
	private void startRecord(Context context, BehaviorModel bModel) {
		if ( context == null || bModel == null )
			return;
		
		bModel.setTime(System.currentTimeMillis());
		// Every record except SERVICE_START cancels the pending STATUS_CHECK cycle until the next
		// fix restarts it.
		if ( bModel.getBehaviorTag() != BehaviorTag.SERVICE_START ) {
			stopChecktLocationCycle(context);
		}
		
		// Add model location queue.
		waitLocationBehaviorModel.add(bModel);
		
		// Flush model location queue.
		if ( !LoggingLocation.getInstance().isSearchingLocation() ) { // Queue does not publishes concurrent queue working,
			LoggingLocation.getInstance().getNowLocation(context);
		}
	}
	
	/** inner use method. */
	private void insertDB(Context context, BehaviorModel behaviorModel) {
		if ( behaviorModel == null || context == null ) 
			return;
		
		DatabaseManager.getInstance(context).insertData(behaviorModel);
	}
	
	/** inner use method. Setted service cycle. */
	private void starChecktLocationCycle(Context context, BehaviorModel bModel) {
		if ( context == null || bModel == null )
			return;
		
		bModel.setBehaviorTag(BehaviorTag.STATUS_CHECK.toString());
		// Scheduled under TAG_NAME_CHECK_CYCLE_BEHAVIOR so that stopChecktLocationCycle can remove
		// it by the same name.
		ScheduleTodoWork setNext = new ScheduleTodoWork(AlarmManager.RTC_WAKEUP, TriggerTime.CURRENT_TIME, mCheckCycleTime, true, TAG_NAME_CHECK_CYCLE_BEHAVIOR, todoBehaviorWork);
		ScheduleManager.getInstance().addSchedule(context, setNext);
	}
	
	/** inner use method. Stopped service cycle. */
	private void stopChecktLocationCycle(Context context) {
		ScheduleManager.getInstance().removeSchedule(context, TAG_NAME_CHECK_CYCLE_BEHAVIOR);
	}
	
	/** for Debug only. Records a fake motion status with the FAKE_DATA tag. */
	public void debug_fake(Context context, int fakeData) {
		if ( context == null )
			return;
		
		MotionDetectionStatus test = MotionDetectionStatus.UNKNOWN;
		// The input is shifted by one: fakeData 0 picks values()[1] and -1 picks values()[0].
		// Anything out of range records UNKNOWN.
		fakeData+=1;
		if ( fakeData >=0 && fakeData < MotionDetectionStatus.values().length ) {
			test = MotionDetectionStatus.values()[fakeData];
		}
		
		BehaviorModel model = new BehaviorModel();
		model.setMotionStatus(test.toString());
		model.setBehaviorTag(BehaviorTag.FAKE_DATA.toString());
		startRecord(context, model);
	}
}
