package com.samsung.android.placedetection.connection.location;

import android.location.Location;

/**
 * Callback that receives the outcome of each location request.
 */
public interface LocationEvent {

	/**
	 * Called with the current location, or null if no location is available.
	 **/
	public void onGetPosition(Location curLocation);

}
