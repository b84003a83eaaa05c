package com.samsung.android.placedetection.engine.cluster;

enum ClusterScheduleType {
	DEFAULT;
	
	static int length() {
		return values().length;
	}
	
	/**
	 * Check whether the user type is valid or not.
	 * @param userType User type.
	 * @return boolean type whether the user type is valid or not.
	 */
	static boolean isValied(ClusterScheduleType userType) {
		boolean returnValue = false;
		try {
			valueOf(userType.toString());
			returnValue = true;
		} catch(IllegalArgumentException e) {
			System.out.println("Enum ClusterUserTpye Exception");
		} catch(NullPointerException e) {
			System.out.println("Enum ClusterUserTpye Exception");
		}
		return returnValue;
	}
}
