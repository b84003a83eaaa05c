package com.samsung.android.placedetection.motiondetection;

/**
 * Receives the motion status each time MotionDetectionManager reports a change.
 */
public interface MotionDetectionEventListener {

	/**
	 * Called with the new motion status. UNKNOWN is never reported.
	 */
	public void onMotionDetection(MotionDetectionStatus status);
}
