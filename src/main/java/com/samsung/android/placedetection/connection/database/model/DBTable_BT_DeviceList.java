/*
 * Stores Bluetooth device records in one SQLite table, with times for each activity, a confidence
 * value, cod, an end time and a cumulative date value for each address. One shared instance from
 * getInstance works on whatever database the caller passes in, and every method returns quietly
 * when that database is null. Writes turn a BTDeviceModel into ContentValues. Reads go through
 * loadData, which rebuilds models from columns by their position. updateOrInsertData keeps one row
 * per address, while the insertData overloads append rows.
 */
package com.samsung.android.placedetection.connection.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.placedetection.connection.bluetooth.BTDeviceModel;

import java.util.ArrayList;

public class DBTable_BT_DeviceList  {
	private final static String TAG = DBTable_BT_DeviceList.class.getSimpleName();
	
	/**
	 * Created on the first getInstance call and then shared; all other fields are final, so each
	 * call works only on the database it is given.
	 */
	private static DBTable_BT_DeviceList instance = null;	
	private final String TABLE_NAME = "bluetooth_device_list";
	private final String KEY_ADDRESS = "address";
	private final String KEY_NAME = "name";
	private final String KEY_STATIONARY_TIME = "stationary_time";
	private final String KEY_WALK_TIME = "walk_time";
	private final String KEY_RUN_TIME = "run_time";
	private final String KEY_VEHICLE_TIME = "vehicle_time";
	private final String KEY_CONFIDENCE = "confidence";
	private final String KEY_COD = "cod";
	private final String KEY_ENDTIME = "end_time";
	private final String KEY_CUMULATIVE_DATE = "cumulative_date";
	
	/**
	 * loadData reads SELECT * rows by these positions, which follow the column order in
	 * CreateTable, so adding or reordering columns there means changing these too.
	 */
	private final int DBINDEX_ADDRESS = 0;
	private final int DBINDEX_NAME = 1;
	private final int DBINDEX_STATIONARY_TIME = 2;
	private final int DBINDEX_WALK_TIME = 3;
	private final int DBINDEX_RUN_TIME = 4;
	private final int DBINDEX_VEHICLE_TIME = 5;
	private final int DBINDEX_CONFIDENCE = 6;
	private final int DBINDEX_COD = 7;
	private final int DBINDEX_ENDTIME = 8;
	private final int DBINDEX_CUMULATIVE_DATE = 9;
	
	
	/**
	 * Synchronized so that two threads calling at once cannot each create an instance.
	 */
	static synchronized public DBTable_BT_DeviceList getInstance(){
		if(instance==null)
			instance = new DBTable_BT_DeviceList();
		
		return instance;
	}
	
	public void CreateTable(SQLiteDatabase sqLiteDatabase){
		
		if(sqLiteDatabase == null) return;
		
		// IF NOT EXISTS makes a repeat call harmless, so this can run on every database open.
		String CREATE_LOGGING_TABLE = "" 
				+ "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( "
				+ KEY_ADDRESS +" TEXT,"
				+ KEY_NAME +" TEXT,"
				+ KEY_STATIONARY_TIME + " LONG,"
				+ KEY_WALK_TIME + " LONG,"
				+ KEY_RUN_TIME + " LONG,"
				+ KEY_VEHICLE_TIME + " LONG,"
				+ KEY_CONFIDENCE + " DOUBLE,"
				+ KEY_COD + " INT,"
				+ KEY_ENDTIME + " TEXT,"
				+ KEY_CUMULATIVE_DATE + " INT);";

		sqLiteDatabase.execSQL(CREATE_LOGGING_TABLE);
	}

	/**
	 * The address is bound as a parameter and every matching row is returned; more than one can
	 * come back because insertData adds rows without removing earlier ones.
	 */
	public ArrayList<BTDeviceModel> getData(String mAddress, SQLiteDatabase readableDatabase) {
		String query = "SELECT * FROM "+TABLE_NAME +" WHERE address = ?";

		return loadData(readableDatabase, query, new String[]{String.valueOf(mAddress)});
	}

	public ArrayList<BTDeviceModel> getAllData(SQLiteDatabase readableDatabase){
		String query = "SELECT * FROM "+TABLE_NAME ;
		
		return loadData(readableDatabase, query, null);
	}
	
	/**
	 * Replaces rather than updates: every row with the model's address is deleted, then one new
	 * row is inserted. Example: two stored rows for address A plus a new model for A leave exactly
	 * one row for A, holding the new values.
	 */
	public void updateOrInsertData(SQLiteDatabase mDB, BTDeviceModel btModel){

		if(mDB == null) return ;
		if(btModel == null) return ;
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ADDRESS, btModel.getAddress());
		contentValues.put(KEY_NAME, btModel.getName());	
		contentValues.put(KEY_STATIONARY_TIME, btModel.getStationaryTime());
		contentValues.put(KEY_WALK_TIME, btModel.getWalkTime());
		contentValues.put(KEY_RUN_TIME, btModel.getRunTime());
		contentValues.put(KEY_VEHICLE_TIME, btModel.getVehicleTime());
		contentValues.put(KEY_CONFIDENCE, btModel.getConfidence());
		contentValues.put(KEY_COD, btModel.getCoD());
		contentValues.put(KEY_ENDTIME, btModel.getEndTime());
		contentValues.put(KEY_CUMULATIVE_DATE, btModel.getCumulativeDate());
		
		String whereClause = KEY_ADDRESS+" = ?";
		
		
		mDB.delete(TABLE_NAME, whereClause, new String[]{String.valueOf(btModel.getAddress())});
		mDB.insert(TABLE_NAME, null, contentValues);
	}
	
	
	private ContentValues convertContentValues(BTDeviceModel btModel){
		
		ContentValues contentValues = new ContentValues();
		
		if(btModel == null) {
            return contentValues;
        }
		
		contentValues.put(KEY_ADDRESS, btModel.getAddress());
		contentValues.put(KEY_NAME, btModel.getName());	
		contentValues.put(KEY_STATIONARY_TIME, btModel.getStationaryTime());
		contentValues.put(KEY_WALK_TIME, btModel.getWalkTime());
		contentValues.put(KEY_RUN_TIME, btModel.getRunTime());
		contentValues.put(KEY_VEHICLE_TIME, btModel.getVehicleTime());
		contentValues.put(KEY_CONFIDENCE, btModel.getConfidence());
		contentValues.put(KEY_COD, btModel.getCoD());
		contentValues.put(KEY_ENDTIME, btModel.getEndTime());
		contentValues.put(KEY_CUMULATIVE_DATE, btModel.getCumulativeDate());
		
		return contentValues;
	}
	
	/**
	 * Inserts one row in its own transaction; endTransaction commits only if
	 * setTransactionSuccessful was reached, and a caught SQLException gives the caller no signal.
	 */
	public void insertData(SQLiteDatabase writableDatabase, BTDeviceModel btModel){
		
		if(writableDatabase == null) return;
		if(btModel == null) return;
		
		try{
			writableDatabase.beginTransaction();
			writableDatabase.insert(TABLE_NAME, null, convertContentValues(btModel));
			writableDatabase.setTransactionSuccessful();
		}catch(SQLException e){
		}finally{
			try{
				writableDatabase.endTransaction();	
			}catch(Exception e){
			}
		}
	
	}
	
	/**
	 * All inserts share one transaction and are committed together after the loop; an empty list
	 * commits nothing, and a null element becomes an empty ContentValues.
	 */
	public void insertData(SQLiteDatabase writableDatabase, ArrayList<BTDeviceModel> btArrayModel){
		
		if(writableDatabase == null) return;
		if(btArrayModel == null) return;
		
		try{
			writableDatabase.beginTransaction();
			for(BTDeviceModel btModel : btArrayModel){
				writableDatabase.insert(TABLE_NAME, null, convertContentValues(btModel));	
			}
			writableDatabase.setTransactionSuccessful();
		}catch(SQLException e){
		}finally{
			try{
				writableDatabase.endTransaction();	
			}catch(Exception e){
			}
			
		} 
	}

	/**
	 * Removes the table itself, unlike deleteAllData; CreateTable must run again before the table
	 * is used.
	 */
	public void dropTable(SQLiteDatabase sqLiteDatabase) {
		if(sqLiteDatabase == null) return;
		
		String sql = "DROP TABLE "+TABLE_NAME;
		sqLiteDatabase.execSQL(sql);
	}
	
	/**
	 * Shared reader for getData and getAllData; the cursor is closed on both return paths, and a
	 * null database or query gives an empty list rather than null.
	 */
	private ArrayList<BTDeviceModel> loadData(SQLiteDatabase mDB, String query, String[] selectionArgs){

		ArrayList<BTDeviceModel> btDeviceList = new ArrayList<BTDeviceModel>();

		if(mDB == null) return btDeviceList;
		if(query == null) return btDeviceList;
		
		Cursor cursor = mDB.rawQuery(query, selectionArgs);

		if (cursor.getCount() == 0) {
			cursor.close();
			return btDeviceList;
		}

		if (cursor.moveToFirst()) {

			do{ 
				// Each value is read at its DBINDEX position, in the order the BTDeviceModel
				// constructor takes them.
				BTDeviceModel btModel = new BTDeviceModel(cursor.getString(DBINDEX_ADDRESS),
						cursor.getString(DBINDEX_NAME), 
						cursor.getLong(DBINDEX_STATIONARY_TIME), 
						cursor.getLong(DBINDEX_WALK_TIME), 
						cursor.getLong(DBINDEX_RUN_TIME), 
						cursor.getLong(DBINDEX_VEHICLE_TIME),
						cursor.getDouble(DBINDEX_CONFIDENCE),
						cursor.getInt(DBINDEX_COD),
						cursor.getLong(DBINDEX_ENDTIME), 
						cursor.getInt(DBINDEX_CUMULATIVE_DATE));
				btDeviceList.add(btModel);
				
			}while(cursor.moveToNext());
			
		} 
		cursor.close();
		return btDeviceList;
	}

	/**
	 * Deletes every row but keeps the table and its columns.
	 */
	public void deleteAllData(SQLiteDatabase writableDatabase) {

		if(writableDatabase == null) return;
		
		String query = "DELETE FROM "+TABLE_NAME +";";
		if(writableDatabase != null)
			writableDatabase.execSQL(query);	
	}
}
