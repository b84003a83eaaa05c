package com.samsung.android.placedetection.common.util;

/**
 * Receives the library's log messages. Log calls every messenger added with Log.addMessenger (or
 * PlaceDetectionManager.addLogMessenger) while logcat output is on.
 */
public interface LogMessenger {

	/**
	 * Called with each message, already prefixed with "[tag::method] ". Logging from here through
	 * Log would call this messenger again.
	 */
	public void log(String msg);
}
