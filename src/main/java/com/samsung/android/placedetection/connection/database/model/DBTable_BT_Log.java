/*
 * Logs Bluetooth sessions in an SQLite table, one row per entry, with name, address, start and end
 * times as numbers and as formatted text, duration, mode, a connected flag and cod. One shared
 * instance works on the caller's database. CreateTable sets up the table, writes pass each
 * BTLogModel through convertContentValues, and loadData rebuilds models from columns by their
 * position. upgrade rewrites stored mode strings when moving to schema version 2.
 */
package com.samsung.android.placedetection.connection.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.placedetection.common.util.Time;
import com.samsung.android.placedetection.connection.bluetooth.BTLogModel;

import java.util.ArrayList;

public class DBTable_BT_Log {
	
	private final static String TAG = DBTable_BT_Log.class.getSimpleName();
	private static DBTable_BT_Log instance = null;
	private final String TABLE_NAME = "bluetooth_log";
	private final String KEY_NAME = "name";
	private final String KEY_ADDRESS = "address";
	private final String KEY_START_TIME = "start_time";
	private final String KEY_END_TIME = "end_time";
	private final String KEY_DURATION = "duration";
	private final String KEY_START_TIME_TEXT = "start_time_text";
	private final String KEY_END_TIME_TEXT = "end_time_text";
	private final String KEY_MODE = "mode";
	private final String KEY_BT_CONNECTED = "is_connected";
	private final String KEY_COD = "cod";
	
	/**
	 * loadData reads rows by these positions, which follow the column order in CreateTable.
	 */
	private final int DBINDEX_NAME = 0;
	private final int DBINDEX_ADDRESS = 1;
	private final int DBINDEX_START_TIME = 2;
	private final int DBINDEX_END_TIME = 3;
	private final int DBINDEX_DURATION = 4;
	private final int DBINDEX_START_TIME_TEXT = 5;
	private final int DBINDEX_END_TIME_TEXT = 6;
	private final int DBINDEX_MODE = 7;
	private final int DBINDEX_BT_CONNECTED = 8;
	private final int DBINDEX_COD = 9;
	
	
	static synchronized public DBTable_BT_Log getInstance(){
		if(instance==null)
			instance = new DBTable_BT_Log();
		
		return instance;
	}
	
	public void CreateTable(SQLiteDatabase sqLiteDatabase){
		
		if(sqLiteDatabase == null) return;
		
		String CREATE_LOGGING_TABLE = "" 
				+ "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( "+
				KEY_NAME +" TEXT,"+
				KEY_ADDRESS +" TEXT,"+
				KEY_START_TIME + " LONG,"+
				KEY_END_TIME + " LONG,"+
				KEY_DURATION + " LONG,"+
				KEY_START_TIME_TEXT + " TEXT,"+
				KEY_END_TIME_TEXT + " TEXT,"+
				KEY_MODE + " TEXT,"+
                KEY_BT_CONNECTED+" BOOLEAN,"+
				KEY_COD+" INT);";
		
		sqLiteDatabase.execSQL(CREATE_LOGGING_TABLE);
	}
	
	public void dropTable(SQLiteDatabase sqLiteDatabase) {
		if(sqLiteDatabase == null) return;
		
		String sql = "DROP TABLE "+TABLE_NAME;
		sqLiteDatabase.execSQL(sql);
	}
	
	/**
	 * Only version 2 changes anything: old mode values are renamed in place, so a row with mode
	 * STAND becomes STATIONARY and one with RIDE becomes VEHICLE. Other rows and other versions
	 * are left as they are.
	 */
	public void upgrade(SQLiteDatabase sqLiteDatabase,int version){
		if(sqLiteDatabase == null) return;
		
		switch(version){
		case 2:
			String query1 = "UPDATE "+TABLE_NAME+" set mode = \"STATIONARY\" where mode = \"STAND\";";
			String query2 = "UPDATE "+TABLE_NAME+" set mode = \"VEHICLE\" where mode = \"RIDE\";";
			
			sqLiteDatabase.execSQL(query1);
			sqLiteDatabase.execSQL(query2);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * The mode column holds getStatus().toString(), the text that upgrade rewrites, so getStatus
	 * must not return null here.
	 */
	private ContentValues convertContentValues(BTLogModel btLogModelModel){
		ContentValues contentValues = new ContentValues();
		
		if(btLogModelModel == null) return contentValues;
		
		contentValues.put(KEY_NAME, btLogModelModel.getName());
		contentValues.put(KEY_ADDRESS, btLogModelModel.getAddress());
		contentValues.put(KEY_START_TIME, btLogModelModel.getStartTime());	
		contentValues.put(KEY_END_TIME, btLogModelModel.getEndTime());
		contentValues.put(KEY_DURATION, btLogModelModel.getDuration());
		// Start and end times are also stored formatted with this pattern; loadData never reads
		// these two text columns or duration back.
		contentValues.put(KEY_START_TIME_TEXT, Time.changeTimeText(btLogModelModel.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
		contentValues.put(KEY_END_TIME_TEXT, Time.changeTimeText(btLogModelModel.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
		contentValues.put(KEY_MODE, btLogModelModel.getStatus().toString() );
		contentValues.put(KEY_BT_CONNECTED, btLogModelModel.getIsBluetoothConnected() );
		contentValues.put(KEY_COD, btLogModelModel.getCoD());
		
		return contentValues;
	}
	
	/**
	 * Single insert in its own transaction; endTransaction commits only after
	 * setTransactionSuccessful, and a caught SQLException gives the caller no signal.
	 */
	public void insertData(SQLiteDatabase writableDatabase, BTLogModel btModel){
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
	 * One transaction for the whole list, committed together after the loop; a null entry becomes
	 * an empty ContentValues rather than being skipped.
	 */
	public void insertData(SQLiteDatabase writableDatabase, ArrayList<BTLogModel> btArrayModel){
		
		if(writableDatabase == null) return;
		if(btArrayModel == null) return;
		
		try{
			writableDatabase.beginTransaction();
			for(BTLogModel btModel : btArrayModel){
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

	public ArrayList<BTLogModel> getAllData(SQLiteDatabase readableDatabase){
		String query = "SELECT * FROM "+TABLE_NAME ;
		
		return loadData(readableDatabase, query, null);
	}
	
	/**
	 * Returns every log row for one address; there is no ORDER BY, so rows come back in whatever
	 * order SQLite returns them.
	 */
	public ArrayList<BTLogModel> getAllLogData(String mAddress, SQLiteDatabase readableDatabase){
		String query = "SELECT * FROM "+TABLE_NAME +" WHERE address = ?";
		return loadData(readableDatabase, query, new String[]{String.valueOf(mAddress)});
	}
	
	/**
	 * Rebuilds each BTLogModel from name, address, start and end times, mode, connected flag and
	 * cod; the cursor is closed on both return paths, and a null database or query gives an empty
	 * list.
	 */
	private ArrayList<BTLogModel> loadData(SQLiteDatabase mDB, String query, String[] selectionArgs){

		ArrayList<BTLogModel> accLogList = new ArrayList<BTLogModel>();

		if(mDB == null) return accLogList;
		if(query == null) return accLogList;
		
		Cursor cursor = mDB.rawQuery(query, selectionArgs);

		if (cursor.getCount() == 0) {
			cursor.close();
			return accLogList;
		}

		if (cursor.moveToFirst()) {

			do{ 
				// is_connected is read as a string and passed to the constructor in that form.
				BTLogModel btModel = new BTLogModel(cursor.getString(DBINDEX_NAME),
						cursor.getString(DBINDEX_ADDRESS), 
						cursor.getLong(DBINDEX_START_TIME), 
						cursor.getLong(DBINDEX_END_TIME), 
						cursor.getString(DBINDEX_MODE),
						cursor.getString(DBINDEX_BT_CONNECTED),
						cursor.getInt(DBINDEX_COD));
						
				accLogList.add(btModel);
				
			}while(cursor.moveToNext());
			
		} 
		cursor.close();
		return accLogList;
	}

	/**
	 * Empties the table without dropping it.
	 */
	public void deleteAllData(SQLiteDatabase writableDatabase) {
		
		if(writableDatabase == null) return;
		
		String query = "DELETE FROM "+TABLE_NAME +";";
		writableDatabase.execSQL(query);
	}

}
