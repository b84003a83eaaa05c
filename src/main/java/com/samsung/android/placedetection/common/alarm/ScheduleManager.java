package com.samsung.android.placedetection.common.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.placedetection.common.util.Log;

import java.util.HashMap;

/**
 * The library's alarms. Each work gets an alarm whose broadcast goes to ScheduleReceiver with the
 * work's tag as action; the receiver hands it back to startTodoWork, which runs the work.
 */
public class ScheduleManager {
	private static final String TAG = "ScheduleManager";

	private static ScheduleManager mInstance = null;

	/**
	 * Works by tag. A work that does not repeat is dropped when it runs.
	 */
	private final HashMap<String, ScheduleTodoWork> mTodoWorks = new HashMap<String, ScheduleTodoWork>();

	public static synchronized ScheduleManager getInstance() {
		if (mInstance == null) {
			mInstance = new ScheduleManager();
		}

		return mInstance;
	}

	/**
	 * Sets the work's alarm. A work added earlier under the same tag is replaced, and so is its
	 * alarm, since both share one PendingIntent.
	 */
	public void addSchedule(Context context, ScheduleTodoWork work) {
		if (context == null || work == null || work.getTag() == null) {
			Log.v(TAG, "Failed to add schedule : context, work or tag is null.");
			return;
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			Log.v(TAG, "Failed to add schedule : no AlarmManager.");
			return;
		}

		synchronized (mTodoWorks) {
			mTodoWorks.put(work.getTag(), work);
		}

		PendingIntent operation = getOperation(context, work.getTag());
		long triggerAtMillis = work.getFirstTriggerTime();

		if (work.isRepeat()) {
			alarmManager.setRepeating(work.getAlarmType(), triggerAtMillis, work.getInterval(), operation);
		} else {
			alarmManager.set(work.getAlarmType(), triggerAtMillis, operation);
		}

		Log.v(TAG, "Schedule added : " + work.getTag());
	}

	/**
	 * Cancels the alarm of the work under tag and forgets the work.
	 */
	public void removeSchedule(Context context, String tag) {
		if (context == null || tag == null) {
			return;
		}

		synchronized (mTodoWorks) {
			mTodoWorks.remove(tag);
		}

		cancelAlarm(context, tag);
	}

	/**
	 * Cancels every work's alarm and forgets all works.
	 */
	public void removeAllSchedule(Context context) {
		if (context == null) {
			return;
		}

		String[] tags;
		synchronized (mTodoWorks) {
			tags = mTodoWorks.keySet().toArray(new String[0]);
			mTodoWorks.clear();
		}

		for (String tag : tags) {
			cancelAlarm(context, tag);
		}
	}

	/**
	 * Called by ScheduleReceiver when an alarm fires: runs the work whose tag is action. A work
	 * that does not repeat is forgotten before it runs, so it may add itself again.
	 */
	public void startTodoWork(Context context, Intent intent, String action) {
		if (action == null) {
			return;
		}

		ScheduleTodoWork work;
		synchronized (mTodoWorks) {
			work = mTodoWorks.get(action);
			if (work != null && !work.isRepeat()) {
				mTodoWorks.remove(action);
			}
		}

		if (work == null) {
			Log.v(TAG, "No work for " + action);
			return;
		}

		Log.v(TAG, "Start todo work : " + action);
		if (work.getHandler() != null) {
			work.getHandler().execute(context, intent);
		}
	}

	private void cancelAlarm(Context context, String tag) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			alarmManager.cancel(getOperation(context, tag));
		}
	}

	/**
	 * The broadcast to ScheduleReceiver with the tag as action. Intents that differ only in
	 * action give different PendingIntents, so each tag has its own alarm.
	 */
	private PendingIntent getOperation(Context context, String tag) {
		Intent intent = new Intent(context, ScheduleReceiver.class);
		intent.setAction(tag);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
