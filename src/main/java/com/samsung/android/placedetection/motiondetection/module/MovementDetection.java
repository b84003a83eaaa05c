package com.samsung.android.placedetection.motiondetection.module;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.samsung.android.placedetection.common.util.Log;

/**
 * Watches the accelerometer while the recognition modules are paused, and tells its listener
 * when the device moves again.
 */
public class MovementDetection {
	private static final String TAG = "MovementDetection";

	/**
	 * A device at rest measures gravity alone. An acceleration whose magnitude differs from
	 * gravity by more than this (m/s^2) counts as movement.
	 */
	private static final float MOVEMENT_THRESHOLD = 1.5f;

	private static MovementDetection mInstance = null;

	private SensorManager mSensorManager = null;
	private boolean isStarted = false;
	private MovementDetectListener mListener = null;

	public static synchronized MovementDetection getInstance() {
		if (mInstance == null) {
			mInstance = new MovementDetection();
		}

		return mInstance;
	}

	/**
	 * Registers for the accelerometer. A running watch is stopped first, so the sensor listener
	 * is never registered twice.
	 */
	public void startMovementDetection(Context context) {
		stopMovementDetection();

		if (context == null) {
			Log.v(TAG, "Context is null");
			return;
		}

		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager == null) {
			Log.v(TAG, "SensorManager is null");
			return;
		}

		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null) {
			Log.v(TAG, "No accelerometer");
			return;
		}

		isStarted = mSensorManager.registerListener(mSensorEventListener, accelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);
		Log.v(TAG, "Movement detection started : " + isStarted);
	}

	public void stopMovementDetection() {
		if (isStarted && mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorEventListener);
			Log.v(TAG, "Movement detection stopped.");
		}

		isStarted = false;
	}

	public void setOnMovementDetectListener(MovementDetectListener listener) {
		mListener = listener;
	}

	private SensorEventListener mSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			double magnitude = Math.sqrt(x * x + y * y + z * z);

			// Each movement is passed on while the watch runs; the listener stops it.
			if (Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > MOVEMENT_THRESHOLD) {
				Log.v(TAG, "Movement detected : " + magnitude);
				if (mListener != null) {
					mListener.onMovementDetect();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Called when the device moves while movement detection runs.
	 */
	public interface MovementDetectListener {
		public void onMovementDetect();
	}
}
