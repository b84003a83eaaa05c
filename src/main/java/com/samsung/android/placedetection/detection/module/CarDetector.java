package com.samsung.android.placedetection.detection.module;

import android.content.Context;

import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.connection.bluetooth.BTDeviceModel;
import com.samsung.android.placedetection.connection.bluetooth.BTManager;

/**
 * Relays Bluetooth candidate results from BTManager to the one listener stored in
 * mOnCarDetectListener.
 */
public class CarDetector {
	private static final String TAG = "CarDetector";	

	public interface OnCarDetectListener { 
		/**
		* Called When car was detected.
		*
		* @param currentState current device.
		* @param state it is car or not car.
		*/
		void onCarDetect(BTDeviceModel currentState, boolean state);
	}
	
	private static CarDetector instance = null;
	
	public static CarDetector getInstance() {
		if (instance == null) {
			instance = new CarDetector();
		}
		
		return instance;
	}
	
	public void startDetection(Context context) {
		BTManager.getInstance().registerReceiver(context);
		// Every start installs a new CarCandidateListener; stopDetection only unregisters the
		// receiver.
		BTManager.getInstance().setOnBluetoothStateChangeListener(new CarCandidateListener());
	}
	
	public void stopDetection(Context context) {
		BTManager.getInstance().unregisterReceiver(context);
	}
	
	public boolean getCurrentState() {
		return false;
	}
	
	/**
	 * Static, so only the last listener set receives events; setting null silences them.
	 */
	private static OnCarDetectListener mOnCarDetectListener = null;
	
	public void setOnDetectLinstener(OnCarDetectListener listener) {
		mOnCarDetectListener = listener;
	}

	private class CarCandidateListener implements BTManager.OnCandidateDetectListener {

		@Override
		public void onOnCandidateDetect(BTDeviceModel device, boolean state) {	
			// Only positive results are logged, but both true and false results are forwarded.
			if (state) {
				Log.v(TAG, "Car detected : " + device.getName() + " / Confidence : " + device.getConfidence());
			} 
			sendEvent(device, state);
		}
	}
	
	/**
	* Forward a detection result to the registered listener.
	*
	* @param device detection device.
	* @param state whether car or not car.
	*/
	public void sendEvent(BTDeviceModel device, boolean state) {
		if (mOnCarDetectListener != null) {
			mOnCarDetectListener.onCarDetect(device, state);
		}
	}
}
