package com.samsung.android.placedetection.common.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

/**
 * One piece of work that ScheduleManager runs from an alarm. The tag names the work: it is the
 * alarm's action, and adding another work with the same tag replaces this one.
 */
public class ScheduleTodoWork {

	/**
	 * From when the first alarm counts. It fires one interval after that moment.
	 */
	public enum TriggerTime {
		/** From now, in wall-clock time. */
		CURRENT_TIME,
		/** From the start of the current hour, in wall-clock time, so an hourly work fires on the hour. */
		ONE_HOUR,
		/** From now, in time since boot. */
		ELAPSED_REALTIME
	}

	/**
	 * Runs when the work's alarm fires.
	 */
	public interface TodoWorkHandler {
		/**
		 * @param context the receiver's context
		 * @param intent the alarm's broadcast; its action is the work's tag
		 */
		public void execute(Context context, Intent intent);
	}

	private int alarmType;
	private TriggerTime triggerTime;
	private long interval;
	private boolean repeat;
	private String tag;
	private TodoWorkHandler handler;

	/**
	 * @param alarmType AlarmManager's alarm type: RTC_WAKEUP (0) for the wall-clock triggers,
	 *            ELAPSED_REALTIME_WAKEUP (2) for ELAPSED_REALTIME
	 * @param triggerTime from when the first alarm counts
	 * @param interval milliseconds to the first alarm, and between alarms when repeating
	 * @param repeat whether the work keeps firing every interval
	 * @param tag the work's name
	 * @param handler what runs when the alarm fires
	 */
	public ScheduleTodoWork(int alarmType, TriggerTime triggerTime, long interval, boolean repeat,
			String tag, TodoWorkHandler handler) {
		this.alarmType = alarmType;
		this.triggerTime = triggerTime;
		this.interval = interval;
		this.repeat = repeat;
		this.tag = tag;
		this.handler = handler;
	}

	int getAlarmType() {
		return alarmType;
	}

	long getInterval() {
		return interval;
	}

	boolean isRepeat() {
		return repeat;
	}

	String getTag() {
		return tag;
	}

	TodoWorkHandler getHandler() {
		return handler;
	}

	/**
	 * The first alarm's time, in the clock of the trigger: one interval after now, after the
	 * start of the current hour, or after now since boot.
	 */
	long getFirstTriggerTime() {
		long base;

		if (triggerTime == TriggerTime.ELAPSED_REALTIME) {
			base = SystemClock.elapsedRealtime();
		} else if (triggerTime == TriggerTime.ONE_HOUR) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			base = calendar.getTimeInMillis();
		} else {
			base = System.currentTimeMillis();
		}

		return base + interval;
	}
}
