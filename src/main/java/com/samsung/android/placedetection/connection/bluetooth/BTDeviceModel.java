/*
 * Mutable holder for one Bluetooth device record: address, name, time totals per motion state,
 * confidence, cod, last scan time and a cumulative count, all set through the constructor or the
 * setters with no checks.
 */
package com.samsung.android.placedetection.connection.bluetooth;

public class BTDeviceModel {

	private int cumulativeDate;

	private String name;

	private String address;

	private long stationaryTime;

	private long walkTime;

	private long runTime;

	private long vehicleTime;

	private double confidence;

	private int cod;

	/**
	 * Holds the constructor's last_bt_scanned_time argument and is read back through getEndTime.
	 */
	private long endTime;

	/**
	 * Arguments come in a different order from the fields: address before name, and
	 * cumulative_date last after last_bt_scanned_time. The four time longs sit side by side, so
	 * swapping two of them still compiles.
	 */
	public BTDeviceModel(String address, String name, long stationary_time, long walk_time, long run_time,
			long vehicle_time, double confidence, int cod, long last_bt_scanned_time, int cumulative_date) {
		this.name = name;
		this.address = address;
		// The time values are stored unchanged; nothing here enforces a unit or rejects negative
		// values.
		stationaryTime = stationary_time;
		walkTime = walk_time;
		runTime = run_time;
		vehicleTime = vehicle_time;
		this.confidence = confidence;
		this.cod = cod;
		endTime = last_bt_scanned_time;
		cumulativeDate = cumulative_date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getStationaryTime() {
		return stationaryTime;
	}

	public void setStationaryTime(long stationary_time) {
		stationaryTime = stationary_time;
	}

	public long getWalkTime() {
		return walkTime;
	}

	public void setWalkTime(long walk_time) {
		walkTime = walk_time;
	}

	public long getRunTime() {
		return runTime;
	}

	public void setRunTime(long run_time) {
		runTime = run_time;
	}

	public long getVehicleTime() {
		return vehicleTime;
	}

	public void setVehicleTime(long vehicle_time) {
		vehicleTime = vehicle_time;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public int getCoD() {
		return cod;
	}

	public void setCoD(int cod) {
		this.cod = cod;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getCumulativeDate() {
		return cumulativeDate;
	}

	public void setCumulativeDate(int cumulativeDate) {
		this.cumulativeDate = cumulativeDate;
	}

}
