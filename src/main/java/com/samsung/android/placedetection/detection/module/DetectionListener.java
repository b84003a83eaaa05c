package com.samsung.android.placedetection.detection.module;

/**
 * Listeners that can be used to get information when location or proximity is found.
 *
 */
public interface DetectionListener {
	
	/**
	 * Called when detection is occurred.
	 * 
	 * @param data Default data Set.
	 */
	public void onDetection(DetectionData data);
}
