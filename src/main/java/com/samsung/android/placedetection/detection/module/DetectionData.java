/*
 * Holds one detection result handed to a DetectionListener: a place type with its probability and
 * coordinates, optional Bluetooth device details, an in-car flag and visit statistics. It is
 * either filled field by field through the setters or copied in one step from a ClusterData.
 */
package com.samsung.android.placedetection.detection.module;

import com.samsung.android.placedetection.engine.cluster.ClusterData;
import com.samsung.android.placedetection.util.PDLEnumConvert;

/**
 * Provides detection data for developers.
 *
 */
public class DetectionData {	
	private DetectionType type;
	private int probability;
	private String bluetoothName;
	private String bluetoothAddress;
	private boolean inMyCar;
	private double latitude;
	private double longitude;
	
	private int countVisited = 0;
	private int totalStayTime = 0;	
	
	/**
	 * Latitude, longitude and both visit counters stay at zero, and the Bluetooth strings start
	 * empty rather than null.
	 */
	public DetectionData() {
		type = DetectionType.UNKNOWN;
		probability = 0;
		bluetoothName = "";
		bluetoothAddress = "";
		inMyCar = false;
	}
	
	/**
	 * The Bluetooth strings are not assigned here and stay null, and inMyCar stays false. Reading
	 * the type and then the probability each records a place in the cluster's detection history,
	 * so building one of these adds two history entries to the cluster.
	 */
	public DetectionData(ClusterData cluster) {
		
		this.type = PDLEnumConvert.getInstance().convertDetectionType(cluster.getPlaceType());
		this.probability = cluster.getProbability();
		this.latitude = cluster.getLatitude();
		this.longitude = cluster.getLongitude();
		
		this.countVisited = cluster.getDayVisitedCount();
		this.totalStayTime = cluster.getTotalStayTime();
	}
	
	public void setDetectionType(DetectionType type) {
		this.type = type;
	}	
	
	public DetectionType getDetectionType() {
		return type;
	}
	
	public void setProbability(int probability) {
		this.probability = probability;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public int getProbability() {
		return probability;
	}
	
	public void setBluetoothName(String name) {
		this.bluetoothName = name;
	}
	
	public String getBluetoothName() {
		return this.bluetoothName;
	}
	
	public void setBluetoothAddress(String address) {
		this.bluetoothAddress = address;
	}
	
	public String getBluetoothAddress() {
		return this.bluetoothAddress;
	}
	
	/**
	 * Returns the value just stored.
	 */
	public boolean setInMyCar(boolean bInCar) {
		this.inMyCar = bInCar;
		return this.inMyCar;
	}
	
	public boolean getInMyCar() {
		return this.inMyCar;
	}
	
	public int getVisitedCount() {
		return countVisited;
	}
	
	/**
	* Get Total Stay Time.
	*
	* @return returnValue total stay time.
	*/
	public int getTotalStayTime() {
		return totalStayTime;
	}
}
