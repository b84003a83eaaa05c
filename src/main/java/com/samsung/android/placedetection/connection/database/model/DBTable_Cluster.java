/*
 * Keeps place clusters in an SQLite table. Each row's id matches its SQLite rowid, stored beside
 * coordinates, place type, probability, info text, a formatted time and a user data blob. Inserts
 * omit id, then writeIds copies rowid into rows whose id is still null inside the same
 * transaction, so updateData and removeData can find rows by id. loadData restores only the id and
 * the blob into each ClusterData; the other columns are written but not read back here.
 */
package com.samsung.android.placedetection.connection.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.placedetection.common.util.Time;
import com.samsung.android.placedetection.engine.cluster.ClusterData;
import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

import java.util.ArrayList;

public class DBTable_Cluster {
	/**
	 * Shared instance from getInstance; the constructor is public, so other instances can exist,
	 * but all other fields are final, so they behave alike.
	 */
	private static DBTable_Cluster instance = null;
    public DBTable_Cluster() {}
    public static synchronized DBTable_Cluster getInstance(){
        if(instance == null) {
            instance = new DBTable_Cluster();
        }
 
        return instance;
    }
    private final String TABLE_NAME = "cluster";
    private final String KEY_ID = "id";
    private final String KEY_LATITUDE = "latitude";
    private final String KEY_LONGITUDE = "longitude";
    private final String KEY_PLACETYPE = "placetype";	
    private final String KEY_PROBABILITY = "probability";
    private final String KEY_USERINFO = "userInfo";
    private final String KEY_DATETIME_TEXT = "timeText";
    private final String KEY_USERDATA = "userData";
    /**
     * Only ID and USERDATA are read, in loadData; each index must match the column's position in
     * CreateTable.
     */
    private final int DBINDEX_ID = 0;
    private final int DBINDEX_LATITUDE = 1;
    private final int DBINDEX_LONGITUDE = 2;
    private final int DBINDEX_PLACETYPE = 3;
    private final int DBINDEX_PROBABILITY = 4;
    private final int DBINDEX_USERINFO = 5;
    private final int DBINDEX_DATETIME_TEXT = 6;
    private final int DBINDEX_USERDATA = 7;
    /*****************************************************************
     * CreateTable - Table 생성
     * @param sqLiteDatabase
     *****************************************************************/
    public void CreateTable(SQLiteDatabase sqLiteDatabase){
        if(sqLiteDatabase == null) {
            return;
        }
        // id is a plain INTEGER column, not a primary key, so SQLite keeps its own rowid beside it
        // and writeIds is what fills id.
        String CREATE_LOGGING_TABLE = ""
            + "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( "+
            KEY_ID +" INTEGER,"+
            KEY_LATITUDE +" DOUBLE,"+
            KEY_LONGITUDE + " DOUBLE,"+
            KEY_PLACETYPE + " TEXT,"+
            KEY_PROBABILITY +" INTEGER,"+
            KEY_USERINFO + " TEXT,"+
            KEY_DATETIME_TEXT + " TEXT,"+
            KEY_USERDATA + " BLOB)";
 
        sqLiteDatabase.execSQL(CREATE_LOGGING_TABLE);
    }
    /*****************************************************************
     * dropTable - Table 삭제
     * @param sqLiteDatabase
     *****************************************************************/
    public void dropTable(SQLiteDatabase sqLiteDatabase) {
        if(sqLiteDatabase == null) {
            return;
        }
 
        // Removes the table and all its rows; CreateTable must run again before further use.
        String sql = "DROP TABLE " + TABLE_NAME;
        sqLiteDatabase.execSQL(sql);
    }
 
    public void upgrade(SQLiteDatabase sqLiteDatabase,int version){
    }
    /*****************************************************************
     * getClusterAllData - load all cluster data
     * @param readableDatabase
     * @return ArrayList<ClusterData>
     *****************************************************************/
    public ArrayList<ClusterData> getClusterAllData(SQLiteDatabase readableDatabase){
        // Every cluster comes back holding only its id and user data blob.
        String query = "SELECT * FROM "+ TABLE_NAME;
 
        return loadData(readableDatabase, query);
    }
    public ArrayList<ClusterData> getClusterData(SQLiteDatabase readableDatabase, ClusterPlaceType type){
        // Place type is matched by its toString text, the same form convertContentValues stores,
        // so type must be non-null.
        String query = "SELECT * FROM "+TABLE_NAME +" WHERE placetype = '"+type.toString()+"'";
        return loadData(readableDatabase, query);
    }
    /*****************************************************************
     * loadData - load db index and blob user data
     * @param mDB
     * @param query
     * @return ArrayList<ClusterData>
     *****************************************************************/
    private ArrayList<ClusterData> loadData(SQLiteDatabase mDB, String query){
        ArrayList<ClusterData> clusterLogList = new ArrayList<>();
        if(mDB == null) {
            return clusterLogList;
        }
        if(query == null) {
            return clusterLogList;
        }
 
        // No bound arguments: any filter is already part of the query string.
        Cursor cursor = mDB.rawQuery(query, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return clusterLogList;
        }
 
        if (cursor.moveToFirst()) {
            do{
                ClusterData cluster = new ClusterData();
                cluster.setDBIndex(cursor.getInt(DBINDEX_ID));
                // load blob user data
                cluster.setBlobUserData(cursor.getBlob(DBINDEX_USERDATA));
                // add cluster data list
                clusterLogList.add(cluster);
            }while(cursor.moveToNext());
        }
        cursor.close();
 
        return clusterLogList;
    }
    /*****************************************************************
     * deleteAllData - all data delete
     * @param writableDatabase
     *****************************************************************/
    public void deleteAllData(SQLiteDatabase writableDatabase) {
        if(writableDatabase == null) {
            return;
        }
 
        String query = "DELETE FROM " + TABLE_NAME + ";";
        writableDatabase.execSQL(query);
    }
    /*****************************************************************
     * getAllData - getClusterAllData()
     * @param readableDatabase
     * @return ArrayList<ClusterData>
     *****************************************************************/
    public ArrayList<ClusterData> getAllData(SQLiteDatabase readableDatabase){
        return getClusterAllData(readableDatabase);
    }
    /*****************************************************************
     * removeData - delete data by db index
     * @param writableDatabase
     * @param dbIndex
     *****************************************************************/
    public void removeData(SQLiteDatabase writableDatabase, int dbIndex) {
        if(writableDatabase == null) {
            return;
        }
 
        // Deletes the row whose id equals dbIndex. Example: dbIndex 5 removes the row that
        // writeIds gave id 5, and an index that matches no row deletes nothing.
        String query = "DELETE FROM " + TABLE_NAME + " WHERE "+ KEY_ID +" = " + dbIndex + ";";
        writableDatabase.execSQL(query);
    }
    /*****************************************************************
     * removeAllData - delete all data
     * @param writableDatabase
     *****************************************************************/
    public void removeAllData(SQLiteDatabase writableDatabase) {
        if(writableDatabase == null) {
            return;
        }
 
        // Same effect as deleteAllData: every row is removed and the table stays.
        String query = "DELETE FROM " + TABLE_NAME;
        writableDatabase.execSQL(query);
    }
    /*****************************************************************
     * insertData - insert one cluster data, returns the row id
     * @param writableDatabase
     * @param clusterData
     *****************************************************************/
    public long insertData(SQLiteDatabase writableDatabase, ClusterData clusterData){
        // Stays -1 for null input or when an SQLException is caught; SQLiteDatabase.insert also
        // returns -1 when its own insert fails.
        long insertRowID = -1;
        if(writableDatabase == null) {
            return insertRowID;
        }
        if(clusterData == null) {
            return insertRowID;
        }
 
        try{
            writableDatabase.beginTransaction();
            // The value returned is SQLite's rowid for the new row. convertContentValues writes no
            // id column; writeIds gives it the rowid.
            insertRowID = writableDatabase.insert(TABLE_NAME, null, convertContentValues(clusterData));
            // Runs in the same transaction as the insert, so the new row's id is filled before the
            // commit and a rollback undoes both.
            writeIds(writableDatabase);
            writableDatabase.setTransactionSuccessful();
        }catch(SQLException e){
 
        }finally{
            try{
                writableDatabase.endTransaction();
            }catch(Exception e){
 
            }
        }
 
        // On success this rowid is also the row's id, so it can be given to setDBIndex for later
        // updateData or removeData calls.
        return insertRowID;
    }
    public void updateData(SQLiteDatabase writableDatabase, ClusterData clusterData){
        if(writableDatabase == null) {
            return;
        }
        if(clusterData == null) {
            return;
        }
 
        try{
            writableDatabase.beginTransaction();
            // Updates the row whose id equals getDBIndex; convertContentValues writes no id, so
            // the stored id stays, and if no row matches, nothing is updated or inserted.
            writableDatabase.update(TABLE_NAME, convertContentValues(clusterData), KEY_ID+" = ?", new String[]{String.valueOf(clusterData.getDBIndex())});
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
     * Rows get their rowid as id, so loadData, updateData and removeData find them by it.
     */
    private void writeIds(SQLiteDatabase writableDatabase){
        // The IS NULL filter limits the update to rows that were just inserted and leaves existing
        // ids alone. Example: rows with ids 1 and 2 exist, a new row gets rowid 3 and id null, and
        // this sets its id to 3.
        writableDatabase.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_ID + " = rowid WHERE " + KEY_ID + " IS NULL");
    }
    /**
     * Builds the column values for both insert and update; id is left out, so inserts leave it
     * null for writeIds and updates keep the stored id. A null model yields empty values.
     */
    private ContentValues convertContentValues(ClusterData clusterDataModel){
        ContentValues contentValues = new ContentValues();
 
        if(clusterDataModel == null) {
            return contentValues;
        }
 
        contentValues.put(KEY_LATITUDE, clusterDataModel.getLatitude());
        contentValues.put(KEY_LONGITUDE, clusterDataModel.getLongitude());
        // getPlaceType must be non-null; its toString text is what getClusterData compares
        // against.
        contentValues.put(KEY_PLACETYPE, clusterDataModel.getPlaceType().toString());
        contentValues.put(KEY_PROBABILITY, clusterDataModel.getProbability());
        contentValues.put(KEY_USERINFO, clusterDataModel.getInfoData());
        // Detection time is stored only as formatted text, not as a number.
        contentValues.put(KEY_DATETIME_TEXT, Time.changeTimeText(clusterDataModel.getDetectionDefinedTime(), "yyyy-MM-dd HH:mm:ss"));
        contentValues.put(KEY_USERDATA, clusterDataModel.getBlobUserData());
 
        return contentValues;
    }
    /**
     * Inserts the whole list in one transaction and calls writeIds once after the loop, which
     * fills ids for all the new rows together. Unlike the single insert, no row ids are returned,
     * so callers learn them by reading the table again.
     */
    public void insertData(SQLiteDatabase writableDatabase, ArrayList<ClusterData> clusterDataArray){
        if(writableDatabase == null) {
            return;
        }
        if(clusterDataArray == null) {
            return;
        }
        try{
            writableDatabase.beginTransaction();
            for(ClusterData clusterDataModel: clusterDataArray){
                writableDatabase.insert(TABLE_NAME, null, convertContentValues(clusterDataModel));
            }
            writeIds(writableDatabase);
            writableDatabase.setTransactionSuccessful();
        }catch(SQLException e){
 
        }finally{
            try{
                writableDatabase.endTransaction();
            }catch(Exception e){
 
            }
        }
    }
}
