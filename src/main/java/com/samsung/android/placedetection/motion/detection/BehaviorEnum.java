/*
 * Groups the enums behind behavior records; BehaviorModel stores their names as strings and parses
 * them back, so PROVIDER's lowercase constants match Android's "gps" and "network" provider names.
 */
package com.samsung.android.placedetection.motion.detection;

public class BehaviorEnum {
	public static enum BehaviorTag {
		UNKNOWN,
		SERVICE_START,
		SERVICE_STOP,
		
		MOTION_START,
		MOTION_CHANGED,
		MOTION_STOP,
		
		LOW_POWER_START,
		LOW_POWER_STOP,
		
		STATUS_CHECK,
		
		FAKE_DATA;
	}
	
	public static enum INOUTDOOR {
		UNKNOWN,
		/** Indoor status */
		INDOOR,
		/** Outdoor status */
		OUTDOOR
	}
	
	public static enum PROVIDER {
		UNKNOWN,
		/** GPS Provider */
		gps,
		/** Network Provider */
		network,
		/** WiFi Provider */
		wifi
	}
}
