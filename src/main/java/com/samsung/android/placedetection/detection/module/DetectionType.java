package com.samsung.android.placedetection.detection.module;

/**
 * The kinds of detection the library reports.
 */
public enum DetectionType {
	UNKNOWN,
	/** Home place */
	PLACE_HOME,
	/** Work place */
	PLACE_WORK,
	/** Other frequently visited place */
	PLACE_OTHER,
	/** The user's car (Bluetooth car audio or hands-free device) */
	MYCAR
}
