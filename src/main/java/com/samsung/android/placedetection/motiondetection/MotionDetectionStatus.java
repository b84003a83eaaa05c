package com.samsung.android.placedetection.motiondetection;

/**
 * The user's motion as the detection modules report it. The order is relied on:
 * PlaceDetection.debugFakeEvent and BehaviorManager.debug_fake shift the ordinal by one, and
 * LogDump writes statuses as ordinals. Stored rows keep the constant's name.
 */
public enum MotionDetectionStatus {
	UNKNOWN,
	STATIONARY,
	WALK,
	RUN,
	VEHICLE;

	/**
	 * Maps the sensor hub's activity codes, the four that SensorHub's filter adds, to a status:
	 * 1 stationary, 2 walk, 3 run, 4 vehicle. Any other code is UNKNOWN.
	 */
	public static MotionDetectionStatus convertType(int status) {
		MotionDetectionStatus returnValue = UNKNOWN;

		switch (status) {
		case 1:
			returnValue = STATIONARY;
			break;
		case 2:
			returnValue = WALK;
			break;
		case 3:
			returnValue = RUN;
			break;
		case 4:
			returnValue = VEHICLE;
			break;
		default:
			break;
		}

		return returnValue;
	}
}
