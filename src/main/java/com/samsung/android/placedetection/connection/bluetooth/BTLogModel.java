package com.samsung.android.placedetection.connection.bluetooth;

import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

/**
 * One logged Bluetooth interval of a car audio or hands-free device: from its start to its end
 * time, under one motion status, connected or only found by a scan.
 */
public class BTLogModel {

	private String name;

	private String address;

	private long startTime;

	private long endTime;

	private MotionDetectionStatus status;

	private boolean isBluetoothConnected;

	private int cod;

	public BTLogModel(String name, String address, long startTime, long endTime,
			MotionDetectionStatus status, boolean isBluetoothConnected, int cod) {
		this.name = name;
		this.address = address;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
		this.isBluetoothConnected = isBluetoothConnected;
		this.cod = cod;
	}

	/**
	 * Builds a model from a bluetooth_log row. mode holds the status's name, and a missing or
	 * unknown name becomes UNKNOWN. is_connected holds the boolean the table stored, which SQLite
	 * keeps as 1 or 0, so only "1" reads as connected.
	 */
	public BTLogModel(String name, String address, long startTime, long endTime, String mode,
			String isBluetoothConnected, int cod) {
		this.name = name;
		this.address = address;
		this.startTime = startTime;
		this.endTime = endTime;
		this.cod = cod;
		this.isBluetoothConnected = "1".equals(isBluetoothConnected);

		try {
			this.status = MotionDetectionStatus.valueOf(mode);
		} catch (IllegalArgumentException | NullPointerException e) {
			this.status = MotionDetectionStatus.UNKNOWN;
		}
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * End time minus start time, in milliseconds.
	 */
	public long getDuration() {
		return endTime - startTime;
	}

	public MotionDetectionStatus getStatus() {
		return status;
	}

	public void setStatus(MotionDetectionStatus status) {
		this.status = status;
	}

	public boolean getIsBluetoothConnected() {
		return isBluetoothConnected;
	}

	public int getCoD() {
		return cod;
	}
}
