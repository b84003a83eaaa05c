package com.samsung.android.placedetection.detection.module;

/**
 * How a detection type is watched: normally, or in low power mode.
 */
public enum DetectionMode {
	NOMAL,
	LOW_POWER
}
