package com.samsung.android.placedetection.engine.cluster;

import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

import java.io.Serializable;

/**
 * One int per ClusterPlaceType, indexed by ordinal. The array length is fixed when built or
 * deserialized, and types beyond it read 0 and ignore writes.
 */
class DKindPlaceType implements Serializable {
	private static final long serialVersionUID = 10007L;
	
	private int[] kindPlace;
	
	DKindPlaceType() {
		kindPlace = new int[ClusterPlaceType.length()]; 
	}
	
	/**
	 * @return place type length
	 */
	int getlength() {
		return kindPlace == null ? 0:kindPlace.length;
	}
	
	/**
	 * @param placeType place type
	 * @param value place value
	 */
	void setPlaceValue(ClusterPlaceType placeType, int value) {
		if(kindPlace == null) {
			kindPlace = new int[ClusterPlaceType.length()]; 
		}
		// Invalid or out-of-range types are ignored without notice.
		if(ClusterPlaceType.isValied(placeType) && placeType.ordinal() < kindPlace.length) {
			kindPlace[placeType.ordinal()] = value;
		}
	}
	
	/**
	 * @param placeType place type
	 * @return place value
	 */
	int getPlaceValue(ClusterPlaceType placeType) {
		int returnValue = 0;
		// 0 for a null array or an invalid or out-of-range type.
		if(kindPlace != null && ClusterPlaceType.isValied(placeType) && placeType.ordinal() < kindPlace.length) {
			returnValue = kindPlace[placeType.ordinal()];
		}
		return returnValue;
	}
	
	/**
	 * @param placeType place type
	 * @param addValue value to add
	 */
	void addPlaceValue(ClusterPlaceType placeType, int addValue) {
		if(kindPlace == null) {
			kindPlace = new int[ClusterPlaceType.length()]; 
		}
		// A missing array is created first, so an add into it starts from 0.
		if(ClusterPlaceType.isValied(placeType) && placeType.ordinal() < kindPlace.length) {
			kindPlace[placeType.ordinal()] += addValue;
		}
	}
}
