/*
 * Acts only as a launcher: creating it starts ServiceManager through the application context, and
 * since onHandleIntent does nothing, the IntentService finishes each intent at once and stops
 * itself.
 */
package com.samsung.android.placedetection.main.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * When this IntentService is created, it starts the internal ServiceManager.
 */
public class IntentStartService extends IntentService {

	public IntentStartService() {
		super("IntentStartService");
	}

	public IntentStartService(String name) {
		super(name);
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		final Context context = getApplicationContext();
		Intent calledService = new Intent(this, ServiceManager.class);
		context.startService(calledService);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// nothing
	}

}
