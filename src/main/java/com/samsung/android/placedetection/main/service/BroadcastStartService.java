package com.samsung.android.placedetection.main.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.placedetection.connection.database.SharedData;

/**
 * Service start receiver.
 * When a broadcast is received, starts the ServiceManager
 * if the service status stored in SharedPreference is on.
 */
public class BroadcastStartService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The service starts only when the saved service status is true, so a broadcast alone
		// never turns detection on after the user switched it off.
		boolean status = (boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.SERVICE_STATUS, SharedData.ValueClassType.BOOLEAN);
		if ( status == true ) {
			Intent calledService = new Intent(context, ServiceManager.class);
			context.startService(calledService);
		}
	}

}
