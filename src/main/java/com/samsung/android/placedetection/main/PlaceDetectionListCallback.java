/*
 * Abstract callback that receives the list of detection results.
 */
package com.samsung.android.placedetection.main;

import com.samsung.android.placedetection.detection.module.DetectionData;

import java.util.List;

public abstract class PlaceDetectionListCallback {
	public abstract void placeDetectionList(List<DetectionData> list);
}
