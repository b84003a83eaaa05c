package com.samsung.android.placedetection.engine.cluster;

import java.io.Serializable;

/**
 * One stay at one position, from its start to its end time. Stored inside DUserDataStorage, so it
 * is serialized with the cluster blob.
 */
public class ClusterResource implements Serializable {

	/**
	 * Changing this value stops instances serialized under the old value from being deserialized.
	 */
	private static final long serialVersionUID = 10006L;

	private static final long ONE_MINUTE = 60 * 1000L;

	private double latitude = 0;
	private double longitude = 0;
	private long startTime = 0;
	private long endTime = 0;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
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
	 * The start time with its seconds (and milliseconds) dropped, e.g. 10:50:59 gives 10:50:00.
	 */
	public long getCutStartTime() {
		return (startTime / ONE_MINUTE) * ONE_MINUTE;
	}

	/**
	 * The end time with its seconds (and milliseconds) dropped.
	 */
	public long getCutEndTime() {
		return (endTime / ONE_MINUTE) * ONE_MINUTE;
	}

	/**
	 * The whole minutes between the cut start and cut end times, the same minutes that
	 * DUserDataStorage spreads over its hour slots. 10:50:59 to 10:51:00 gives 1.
	 */
	public int getWeightTime() {
		return (int) ((getCutEndTime() - getCutStartTime()) / ONE_MINUTE);
	}

	/**
	 * Equal by value, so that a stay read again from the log is recognised as already stored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ClusterResource)) {
			return false;
		}

		ClusterResource other = (ClusterResource) obj;
		return Double.compare(latitude, other.latitude) == 0
				&& Double.compare(longitude, other.longitude) == 0
				&& startTime == other.startTime
				&& endTime == other.endTime;
	}

	@Override
	public int hashCode() {
		int result = Double.hashCode(latitude);
		result = 31 * result + Double.hashCode(longitude);
		result = 31 * result + Long.hashCode(startTime);
		result = 31 * result + Long.hashCode(endTime);
		return result;
	}
}
