/*
 * Singleton front for the encrypted SQLite store. It lazily builds one secure open helper and
 * caches a writable and a readable handle in static fields, opening them with the current
 * password. Each data method fetches a handle and delegates to a table singleton for logging,
 * cluster, Bluetooth log or Bluetooth device rows, then returns the rows or hands them to a
 * callback on the calling thread. changeSecureDBPassword rekeys the file and the cached password,
 * onDestroy closes the helper and drops the handles and instance, and importPlainDatabase refills
 * the tables from a plain copy.
 */
package com.samsung.android.placedetection.connection.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.common.util.StringUtil;
import com.samsung.android.placedetection.connection.bluetooth.BTDeviceModel;
import com.samsung.android.placedetection.connection.bluetooth.BTLogModel;
import com.samsung.android.placedetection.connection.database.model.DBTable_BT_DeviceList;
import com.samsung.android.placedetection.connection.database.model.DBTable_BT_Log;
import com.samsung.android.placedetection.connection.database.model.DBTable_Cluster;
import com.samsung.android.placedetection.connection.database.model.DBTable_Logging;
import com.samsung.android.placedetection.engine.cluster.ClusterData;
import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;
import com.samsung.android.placedetection.motion.detection.BehaviorModel;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import java.util.ArrayList;

public class DatabaseManager {
	private static final String TAG = "DatabaseManager";
	/**
	 * DatabaseFile also builds its file paths and the temp_ copy name from DB_NAME.
	 */
	protected static final String DB_NAME = "PlacePrediction.db";
	protected static final int DB_VERSION = 11;

	private static DatabaseManager mInstance;
	/**
	 * Kept through onDestroy, which clears only the helper, the handles and the instance.
	 */
	private static Context mContext;

	private static DatabaseOpenHelper_SQLiteSecure mDatabaseOpenHelper_SQLiteSecure = null;
	private static SQLiteDatabase mWritableDatabase = null;
	private static SQLiteDatabase mReadableDatabase = null;
	private static final byte[] DEFAULT_SECURE_DB_PASSWORD = StringUtil.encodeUTF8("SECURE_DB_PASSWORD_PLACEHOLDER");
	/**
	 * Every open uses this value; it changes only when changeSecureDBPassword succeeds or through
	 * setSecureDBPassword.
	 */
	private static byte[] mSecureDBPassword = DEFAULT_SECURE_DB_PASSWORD;

	/**
	 * Locks the class. The context is stored only while mContext is null, so the first non-null
	 * context wins and later ones are ignored, even after onDestroy.
	 */
	public static synchronized DatabaseManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DatabaseManager();
		}

		if (mContext == null) {
			mContext = context;
		}

		return mInstance;
	}

	/**
	 * The helper is closed outside the lock; the field reset then locks this instance, the same
	 * monitor used by this instance's synchronized handle getters.
	 */
	public void onDestroy() {
		if (mDatabaseOpenHelper_SQLiteSecure != null) {
			mDatabaseOpenHelper_SQLiteSecure.close();
		}

		synchronized (this) {
			mWritableDatabase = null;
			mReadableDatabase = null;
			mDatabaseOpenHelper_SQLiteSecure = null;
			mInstance = null;
		}
	}

	protected byte[] getSecureDBPassword() {
		return mSecureDBPassword;
	}

	private boolean setSecureDBPassword(byte[] newPassword) {
		mSecureDBPassword = newPassword;
		return true;
	}

	/**
	 * Needs the helper to exist already, so a handle must have been opened since creation or
	 * onDestroy; otherwise it returns false. oldPassword is tested only by opening the file with
	 * it, which also replaces the cached writable handle; the readable handle is left as it was.
	 */
	public boolean changeSecureDBPassword(byte[] oldPassword, byte[] newPassword) {
		boolean isSuccess = false;

		if (mDatabaseOpenHelper_SQLiteSecure == null) {
			return isSuccess;
		}

		if (newPassword == null) {
			return isSuccess;
		}

		try {
			mWritableDatabase = mDatabaseOpenHelper_SQLiteSecure
					.getWritableDatabase(oldPassword);
		} catch (Exception e) {
			e.printStackTrace();
			Log.v(TAG, "Error : fail to change secure DB password");
			return isSuccess;
		}

		if (mWritableDatabase == null) {
			return isSuccess;
		}

		int result = DatabaseOpenHelper_SQLiteSecure.changeDBPassword(
				mWritableDatabase, newPassword);

		// Zero is the success code; any other value leaves mSecureDBPassword unchanged, so later
		// opens keep using the old bytes.
		if (result == 0) {
			mSecureDBPassword = newPassword;
			isSuccess = true;
			Log.v(TAG, "SecureDB password has been changed.");
		} else {
			Log.v(TAG, "Error : Failed to change SecureDB password.");
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Builds the helper on first use and reopens when the cached handle is null or closed. A
	 * failed open is logged and the old field value is returned, which may be null or closed;
	 * table calls then receive it as is.
	 */
	private synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabaseOpenHelper_SQLiteSecure == null) {
			mDatabaseOpenHelper_SQLiteSecure = new DatabaseOpenHelper_SQLiteSecure(
					mContext);
		}

		if (mWritableDatabase == null || mWritableDatabase.isOpen() == false) {
			try {
				mWritableDatabase = mDatabaseOpenHelper_SQLiteSecure
						.getWritableDatabase(mSecureDBPassword);
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(TAG, "Failed to open sercure DB");
			}
		}

		return mWritableDatabase;
	}

	/**
	 * Same pattern as getWritableDatabase but with its own cached handle, so both handles can be
	 * open at once.
	 */
	private synchronized SQLiteDatabase getReadableDatabase() {

		if (mDatabaseOpenHelper_SQLiteSecure == null) {
			mDatabaseOpenHelper_SQLiteSecure = new DatabaseOpenHelper_SQLiteSecure(
					mContext);
		}

		if (mReadableDatabase == null || mReadableDatabase.isOpen() == false) {
			try {
				mReadableDatabase = mDatabaseOpenHelper_SQLiteSecure
						.getReadableDatabase(mSecureDBPassword);
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(TAG, "Failed to open sercure DB");
			}
		}

		return mReadableDatabase;
	}

	/**
	 * Probes with a new helper so the cached handles stay untouched; returns true only when the
	 * file opens with the current password. The probe helper is closed in both cases.
	 */
	protected boolean isSecureDB() {
		DatabaseOpenHelper_SQLiteSecure openHelper = new DatabaseOpenHelper_SQLiteSecure(
				mContext);
		boolean isSecureDB = false;

		try {
			openHelper.getReadableDatabase(mSecureDBPassword);
			isSecureDB = true;
		} catch (Exception e) {
			isSecureDB = false;
		}
		openHelper.close();

		return isSecureDB;
	}

	/**
	 * Only IllegalStateException is caught; other exceptions from the table layer reach the
	 * caller.
	 */
	public void insertData(BehaviorModel data) {
		try {
			DBTable_Logging.getInstance()
					.insertData(getWritableDatabase(), data);
		} catch (IllegalStateException e) {
			Log.v(TAG, "DB insert exception.");
		}
	}

	/**
	 * A null callback skips the query entirely; otherwise the callback runs before this method
	 * returns.
	 */
	public void getLastLoggingData(LoggingDataCallback callback) {
		if (callback != null) {
			callback.readDone(DBTable_Logging.getInstance().getLastData(
					getReadableDatabase()));
		}
	}

	public void getLoggingData(long ms_from, long ms_end,
			LoggingDataCallback callback) {
		if (callback != null) {
			callback.readDone(DBTable_Logging.getInstance().getData(
					getReadableDatabase(), ms_from, ms_end));
		}
	}

	public ArrayList<BehaviorModel> getLoggingData(long ms_from, long ms_end) {
		return DBTable_Logging.getInstance().getData(getReadableDatabase(),
				ms_from, ms_end);
	}

	public ArrayList<BehaviorModel> getLoggingData() {
		return DBTable_Logging.getInstance()
				.getAllData(getReadableDatabase());
	}

	public void getLoggingData(LoggingDataCallback callback) {
		if (callback != null) {
			callback.readDone(DBTable_Logging.getInstance().getAllData(
					getReadableDatabase()));
		}
	}

	public void getLoggingData(long time, LoggingDataCallback callback) {
		if (callback != null) {
			callback.readDone(DBTable_Logging.getInstance().getData(
					getReadableDatabase(), time));
		}
	}

	public void getLoggingData(MotionDetectionStatus mode,
			LoggingDataCallback callback) {
		// A null mode or callback ends the call without a query, so the callback is never invoked.
		if (mode == null || callback == null) {
			return;
		} else {
			callback.readDone(DBTable_Logging.getInstance().getData(
					getReadableDatabase(), mode));
		}
	}

	public void getLoggingData(MotionDetectionStatus mode, long time,
			LoggingDataCallback callback) {
		if (mode == null || callback == null) {
			return;
		} else {
			callback.readDone(DBTable_Logging.getInstance().getData(
					getReadableDatabase(), mode, time));
		}
	}
	
	public int insertClusterData(ClusterData data) {
		int index = -1;
		try {
			// The long row id is cast to int, so ids above Integer.MAX_VALUE would wrap; -1 stays
			// when IllegalStateException is caught.
			index = (int) DBTable_Cluster.getInstance().insertData(
					getWritableDatabase(), data);
		} catch (IllegalStateException e) {
			Log.v(TAG, "DB insert exception.");
		}

		return index;
	}

	public void removeClusterData(int index) {
		DBTable_Cluster.getInstance().removeData(getWritableDatabase(), index);
	}

	public void updateClusterData(ClusterData cdata) {
		DBTable_Cluster.getInstance().updateData(getWritableDatabase(), cdata);
	}

	public void removeClusterData() {
		DBTable_Cluster.getInstance().removeAllData(getWritableDatabase());
	}

	public ArrayList<ClusterData> getClusterData() {
		return DBTable_Cluster.getInstance().getClusterAllData(
				getReadableDatabase());
	}

	public ArrayList<ClusterData> getClusterData(ClusterPlaceType type) {
		// A null type yields an empty list without opening the database.
		if (type == null) {
			return new ArrayList<ClusterData>();
		}

		return DBTable_Cluster.getInstance().getClusterData(
				getReadableDatabase(), type);
	}

	public void insertData(BTLogModel data) {
		try {
			DBTable_BT_Log.getInstance().insertData(getWritableDatabase(), data);
		} catch (IllegalStateException e) {
			Log.v(TAG, "DB insert exception.");
		}
	}

	public ArrayList<BTLogModel> getAllBTData() {
		return DBTable_BT_Log.getInstance().getAllData(getReadableDatabase());
	}

	public void getAllBTData(BTDataCallback callback) {
		if (callback != null) {
			callback.readDone(DBTable_BT_Log.getInstance().getAllData(
					getReadableDatabase()));
		}
	}

	public void getAllLogData(String address, BTDataCallback callback) {
		if (callback != null) {
			callback.readDone(DBTable_BT_Log.getInstance().getAllLogData(
					address, getReadableDatabase()));
		}
	}

	/**
	 * Receives BT log rows from getAllBTData(callback) and getAllLogData, on the calling thread.
	 */
	public interface BTDataCallback {
		public void readDone(ArrayList<BTLogModel> data);
	}

	public void insertData(BTDeviceModel data) {
		try {
			DBTable_BT_DeviceList.getInstance().insertData(
					getWritableDatabase(), data);
		} catch (IllegalStateException e) {
			Log.v(TAG, "DB insert exception.");
		}
	}

	public void insertOrUpdateData(BTDeviceModel data) {
		try {
			DBTable_BT_DeviceList.getInstance().updateOrInsertData(
					getWritableDatabase(), data);
		} catch (IllegalStateException e) {
			Log.v(TAG, "DB insert exception.");
		}
	}

	public ArrayList<BTDeviceModel> getBTDeviceData(String address) {
		return DBTable_BT_DeviceList.getInstance().getData(address,
				getReadableDatabase());
	}

	public interface LoggingDataCallback {
		public void readDone(ArrayList<BehaviorModel> data);
	}

	public ArrayList<BTDeviceModel> getBTDeviceData() {
		return DBTable_BT_DeviceList.getInstance().getAllData(
				getReadableDatabase());
	}

	public interface BTDeviceDataCallback {
		public void readDone(ArrayList<BTDeviceModel> data);
	}

	/**
	 * Clears the four tables one after another through the cached writable handle; nothing here
	 * wraps them in a single transaction.
	 */
	public void deleteAllData() {
		DBTable_BT_DeviceList.getInstance().deleteAllData(getWritableDatabase());
		DBTable_BT_Log.getInstance().deleteAllData(getWritableDatabase());
		DBTable_Cluster.getInstance().deleteAllData(getWritableDatabase());
		DBTable_Logging.getInstance().deleteAllData(getWritableDatabase());
	}

	/**
	 * Does nothing without a stored context. Wipes all four tables, then copies logging, Bluetooth
	 * device and Bluetooth log rows from the plain file named dbName. Cluster rows are not copied,
	 * so that table stays empty after an import.
	 */
	public void importPlainDatabase(String path, String dbName) {
		if (mContext != null) {
			deleteAllData();
			DatabaseOpenHelper_SQLite mDatabaseOpenHelper_SQLite = new DatabaseOpenHelper_SQLite(
					mContext, dbName);
			SQLiteDatabase rdb = null;
			rdb = mDatabaseOpenHelper_SQLite.getReadableDatabase();

			// Logging
			ArrayList<BehaviorModel> log = DBTable_Logging.getInstance()
					.getAllData(rdb);
			DBTable_Logging.getInstance().insertData(getWritableDatabase(),
					log);

			// BTDevices
			ArrayList<BTDeviceModel> model = DBTable_BT_DeviceList
					.getInstance().getAllData(rdb);
			DBTable_BT_DeviceList.getInstance().insertData(
					getWritableDatabase(), model);

			// BTLogs
			ArrayList<BTLogModel> log2 = DBTable_BT_Log.getInstance()
					.getAllData(rdb);
			DBTable_BT_Log.getInstance().insertData(getWritableDatabase(),
					log2);
			rdb.close();
			mDatabaseOpenHelper_SQLite.close();
		}
	}
}
