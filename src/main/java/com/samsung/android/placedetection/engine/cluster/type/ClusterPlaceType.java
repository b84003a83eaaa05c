package com.samsung.android.placedetection.engine.cluster.type;

/**
 * The kind of place a cluster is predicted to be. DKindPlaceType keeps one value per constant,
 * indexed by ordinal, and DBTable_Cluster stores and selects the constant's name.
 */
public enum ClusterPlaceType {
	UNKNOWN,
	HOME,
	WORK,
	OTHER;

	public static int length() {
		return ClusterPlaceType.values().length;
	}

	/**
	 * Returns false for null, because toString then throws a NullPointerException that is caught.
	 * Every non-null constant passes.
	 */
	public static boolean isValied(ClusterPlaceType placeType) {
		try {
			ClusterPlaceType.valueOf(placeType.toString());
			return true;
		} catch (IllegalArgumentException | NullPointerException e) {
			return false;
		}
	}
}
