/*
 * Runs as a sticky started service that, on each start command, has the cluster engine add its
 * schedule and starts the place detection manager. On destroy it asks ScheduleManager to remove
 * all schedules and stops place and car detection. A LogDump exists only between a start command
 * and destruction, and the dump hook writes debugging output only while it exists.
 */
package com.samsung.android.placedetection.main.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.placedetection.common.alarm.ScheduleManager;
import com.samsung.android.placedetection.connection.engine.ClusterEngine;
import com.samsung.android.placedetection.detection.module.CarDetector;
import com.samsung.android.placedetection.main.PlaceDetectionManager;
import com.samsung.android.placedetection.util.LogDump;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ServiceManager extends Service {

	private static final String TAG = "ServiceManager";
	private LogDump dump;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * Service onStartCommand
	 * Called by when another component asked this service start <br/>
	 * All Service based operation is at here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A fresh LogDump is created on every start command, replacing any earlier one.
		dump = new LogDump();
		Log.v(TAG, "Starting Service.");
		
		final Context context = getApplicationContext();
		
		ClusterEngine.getInstance().addSchedule(context);
		PlaceDetectionManager.getInstance().startManager(context);
		
		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// this method again and repeats the scheduling and manager start.
		return START_STICKY;
    }
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		dump = null;
		Log.v(TAG, "Place Detection Service Destroy.");
		
		final Context context = getApplicationContext();
		ScheduleManager.getInstance().removeAllSchedule(context);
		PlaceDetectionManager.getInstance().stopManager(context);
		CarDetector.getInstance().stopDetection(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// not used.
		return null;
	}
	
	/*
	 * Debuging Log dump.
	 */
	@Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		if (dump != null) {
			dump.start_dump(getApplicationContext(), writer);
		}
	}

}
