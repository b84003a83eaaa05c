/*
 * Stores behavior log records in the SQLite table behavior and reads them back as BehaviorModel
 * objects. Writes go through convertContentValues, which maps each model field to a column, and
 * run inside a transaction. Every read method builds a SELECT string and hands it to loadData,
 * which rebuilds models by fixed column position and drops rows whose motion status is UNKNOWN.
 * CreateTable has to run before any insert or read, and upgrade migrates tables from older schema
 * versions. One shared instance comes from getInstance; it holds no database state, so the handle
 * is passed in on every call.
 */
package com.samsung.android.placedetection.connection.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.placedetection.common.util.Time;
import com.samsung.android.placedetection.motion.detection.BehaviorModel;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import java.util.ArrayList;

public class DBTable_Logging
{
    private static final String TAG = DBTable_Logging.class.getSimpleName();

    private static final String TABLE_NAME = "behavior";

    private static final String KEY_ID = "id";
    private static final String KEY_USER_MODE_TEXT = "userModeText";
    private static final String KEY_PROVIDER_TEXT = "provider";
    private static final String KEY_INOUT_MODE_TEXT = "inoutMode";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_BEARING = "bearing";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_DATETIME = "time";
    private static final String KEY_DATETIME_TEXT = "timeText";
    private static final String KEY_BEHAVIOR_STATUS_TEXT = "behaviorText";

    /**
     * Column positions in CREATE TABLE order, read by loadData after SELECT *. Position 11 is
     * timeText, which loadData does not read. Position 12 is behaviorText, which upgrade appends
     * last with ALTER TABLE, so older tables end up with the same positions.
     */
    private static final int DBINDEX_SEQUENCE = 0;
    private static final int DBINDEX_MODE_TEXT = 1;
    private static final int DBINDEX_PROVIDER_TEXT = 2;
    private static final int DBINDEX_INOUT_TEXT = 3;
    private static final int DBINDEX_LATITUDE_DOUBLE = 4;
    private static final int DBINDEX_LONGITUDE_DOUBLE = 5;
    private static final int DBINDEX_ALTITUDE = 6;
    private static final int DBINDEX_BEARING = 7;
    private static final int DBINDEX_ACCURACY = 8;
    private static final int DBINDEX_SPEED = 9;
    private static final int DBINDEX_TIME_LONG = 10;
    private static final int DBINDEX_BEHAVIOR_STATUS_TEXT = 12;

    private static DBTable_Logging instance = null;

    public static synchronized DBTable_Logging getInstance()
    {
        if (instance == null)
        {
            instance = new DBTable_Logging();
        }

        return instance;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless, and a null db does nothing. The column order
     * written here fixes the DBINDEX positions that loadData reads.
     */
    public void CreateTable(SQLiteDatabase db)
    {
        if (db != null)
        {
            String CREATE_LOGGING_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_USER_MODE_TEXT + " TEXT," + KEY_PROVIDER_TEXT + " TEXT," + KEY_INOUT_MODE_TEXT + " TEXT,"
                    + KEY_LATITUDE + " DOUBLE," + KEY_LONGITUDE + " DOUBLE," + KEY_ALTITUDE + " DOUBLE," + KEY_BEARING + " FLOAT,"
                    + KEY_ACCURACY + " FLOAT," + KEY_SPEED + " FLOAT," + KEY_DATETIME + " LONG," + KEY_DATETIME_TEXT + " TEXT" + "," + KEY_BEHAVIOR_STATUS_TEXT + " TEXT"
                    + ");";
            db.execSQL(CREATE_LOGGING_TABLE);
        }
    }

    /**
     * Maps each model field to its column. The id is left out so AUTOINCREMENT assigns it, and a
     * null model yields empty values.
     */
    private ContentValues convertContentValues(BehaviorModel data)
    {
        ContentValues values = new ContentValues();

        if (data != null)
        {
            // Motion status, provider, door and behavior tag are stored as their toString text.
            // This is the same form that the status queries and upgrade compare against.
            values.put(KEY_USER_MODE_TEXT, data.getMotionStatus().toString());
            values.put(KEY_PROVIDER_TEXT, data.getProvider().toString());
            values.put(KEY_INOUT_MODE_TEXT, data.getDoor().toString());
            values.put(KEY_LATITUDE, data.getLatitude());
            values.put(KEY_LONGITUDE, data.getLongitude());
            values.put(KEY_ALTITUDE, data.getAltitude());
            values.put(KEY_BEARING, data.getBearing());
            values.put(KEY_ACCURACY, data.getAccuracy());
            values.put(KEY_SPEED, data.getSpeed());
            values.put(KEY_DATETIME, data.getTime());
            values.put(KEY_DATETIME_TEXT, data.getTimeText());
            values.put(KEY_BEHAVIOR_STATUS_TEXT, data.getBehaviorTag().toString());
        }

        return values;
    }

    /**
     * Writes one row in its own transaction; a null database or null model writes nothing.
     */
    public void insertData(SQLiteDatabase writeDB, BehaviorModel data)
    {
        if (writeDB != null)
        {
            if (data == null)
            {
                return;
            }

            try
            {
                // setTransactionSuccessful is reached only when insert does not throw. The finally
                // block then ends the transaction on every path, committing in the success case
                // and rolling back otherwise.
                writeDB.beginTransaction();
                writeDB.insert(TABLE_NAME, null, convertContentValues(data));
                writeDB.setTransactionSuccessful();
            }
            catch (SQLException e)
            {
                // ignored; the transaction is rolled back in endTransaction
            }
            finally
            {
                try
                {
                    writeDB.endTransaction();
                }
                catch (Exception e)
                {
                    // ignored
                }
            }

            data.getLog();
        } // end of if(writeDB != null)

    }

    /**
     * Writes every model in the list inside a single transaction, so the rows are committed
     * together at endTransaction instead of one commit per row. An empty list commits an empty
     * transaction; a null list or null database writes nothing.
     */
    public void insertData(SQLiteDatabase writeDB, ArrayList<BehaviorModel> dataList)
    {
        if (writeDB != null)
        {
            if (dataList == null)
            {
                return;
            }

            try
            {
                writeDB.beginTransaction();

                for (BehaviorModel data : dataList)
                {
                    writeDB.insert(TABLE_NAME, null, convertContentValues(data));
                }

                writeDB.setTransactionSuccessful();
            }
            catch (SQLException e)
            {
                // ignored; the transaction is rolled back in endTransaction
            }
            finally
            {
                try
                {
                    writeDB.endTransaction();
                }
                catch (Exception e)
                {
                    // ignored
                }
            }
        }
    }

    public long getFirstDataTime(SQLiteDatabase db)
    {
        // The earliest row by id that loadData keeps, since it drops rows whose motion status is
        // UNKNOWN. AUTOINCREMENT never reuses ids, so after deleteAllData the first id is not 1.
        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + KEY_ID;
        ArrayList<BehaviorModel> models = loadData(db, query);

        if (models == null || models.size() == 0)
        {
            return 0L;
        }

        return models.get(0).getTime();
    }

    /**
     * Returns every row in table order except UNKNOWN ones; an empty table gives an empty list,
     * not null.
     */
    public ArrayList<BehaviorModel> getAllData(SQLiteDatabase readDB)
    {
        String query = "SELECT * FROM " + TABLE_NAME;
        return loadData(readDB, query);
    }

    /**
     * Picks the single row with the largest time. If that row is UNKNOWN, loadData drops it and
     * the list comes back empty rather than falling back to an older row.
     */
    public ArrayList<BehaviorModel> getLastData(SQLiteDatabase readDB)
    {
        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY "
                + KEY_DATETIME + " DESC LIMIT 1";

        return loadData(readDB, query);
    }

    /**
     * Both bounds are inclusive: startTime 1000 and endTime 2000 match rows at 1000 and at 2000.
     */
    public ArrayList<BehaviorModel> getData(SQLiteDatabase readDB, long startTime, long endTime)
    {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_DATETIME + " >= "
                + startTime + " AND " + KEY_DATETIME + " <= " + endTime;
        return loadData(readDB, query);
    }

    /**
     * Open-ended range that matches every row at or after time.
     */
    public ArrayList<BehaviorModel> getData(SQLiteDatabase readDB, long time)
    {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_DATETIME + " >= "
                + time;
        return loadData(readDB, query);
    }

    /**
     * Matches the stored text exactly against status.toString(), the same form
     * convertContentValues writes.
     */
    public ArrayList<BehaviorModel> getData(SQLiteDatabase readDB, MotionDetectionStatus status)
    {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_USER_MODE_TEXT
                + " = '" + status.toString() + "'";
        return loadData(readDB, query);
    }

    public ArrayList<BehaviorModel> getData(SQLiteDatabase readDB, MotionDetectionStatus mode,
                                            long time)
    {
        // The window starts at Time.timeZeroSet(time) and spans 86,400,000 ms (24 h). The upper
        // bound is exclusive, so a row at exactly nextDayTime falls into the following window.
        long timeZeroSet = Time.timeZeroSet(time);
        long nextDayTime = timeZeroSet + (24 * 60 * 60 * 1000L);

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_USER_MODE_TEXT + " = '"
                + mode.toString() + "' AND " + KEY_DATETIME + " >= " + timeZeroSet + " AND "
                + KEY_DATETIME + " < " + nextDayTime;

        return loadData(readDB, query);
    }

    /**
     * Runs one query per entry of times, each limited to a 24 h window and to any status in
     * arrayStatus, and concatenates the results in the order of times. The same window given twice
     * returns its rows twice, and null or empty inputs return an empty list without querying.
     */
    public ArrayList<BehaviorModel> getDatas(SQLiteDatabase readDB,
                                             ArrayList<MotionDetectionStatus> arrayStatus,
                                             ArrayList<Long> times)
    {
        ArrayList<BehaviorModel> resultBehavior = new ArrayList<>();

        if (arrayStatus == null || arrayStatus.size() == 0 || times == null || times.size() == 0)
        {
            return resultBehavior;
        }

        String modeQuery = "(";

        for (MotionDetectionStatus status : arrayStatus)
        {
            // Example: [STATIONARY, VEHICLE] ends up as (userModeText = 'STATIONARY' OR
            // userModeText = 'VEHICLE').
            modeQuery += KEY_USER_MODE_TEXT + " = '" + status.toString() + "' OR ";
        }

        // strip the trailing " OR "
        modeQuery = modeQuery.substring(0, modeQuery.length() - 4);
        modeQuery += ")";

        for (int count = 0; count < times.size(); ++count)
        {
            long time = Time.timeZeroSet(times.get(count));
            long nextDayTime = time + (24 * 60 * 60 * 1000L);

            String query = "SELECT * FROM " + TABLE_NAME + " WHERE "
                    + modeQuery + " AND " + KEY_DATETIME + " >= " + time
                    + " AND " + KEY_DATETIME + " < " + nextDayTime;

            resultBehavior.addAll(loadData(readDB, query));
        }

        return resultBehavior;
    }


    /**
     * Uses the same per-day windows as the other getDatas but with no status filter; UNKNOWN rows
     * are still dropped by loadData.
     */
    public ArrayList<BehaviorModel> getDatas(SQLiteDatabase readDB, ArrayList<Long> times)
    {
        ArrayList<BehaviorModel> resultBehavior = new ArrayList<>();

        if (times == null || times.size() == 0)
        {
            return resultBehavior;
        }

        for (int count = 0; count < times.size(); ++count)
        {
            long time = Time.timeZeroSet(times.get(count));
            long nextDayTime = time + (24 * 60 * 60 * 1000L);

            String query = "SELECT * FROM " + TABLE_NAME + " WHERE "
                    + KEY_DATETIME + " >= " + time
                    + " AND " + KEY_DATETIME + " < " + nextDayTime;

            resultBehavior.addAll(loadData(readDB, query));
        }

        return resultBehavior;

    }

    /**
     * Shared reader for every query method, returning an empty list for a null database or null
     * query. It relies on SELECT * returning columns in table order, so the DBINDEX constants have
     * to stay in step with CreateTable and upgrade.
     */
    private ArrayList<BehaviorModel> loadData(SQLiteDatabase readDB, String query)
    {
        ArrayList<BehaviorModel> userBehaviorList = new ArrayList<>();

        if (readDB != null && query != null)
        {
            BehaviorModel data;

            Cursor cursor = readDB.rawQuery(query, null);

            if (cursor.getCount() != 0)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        data = new BehaviorModel(cursor.getInt(DBINDEX_SEQUENCE),
                                cursor.getString(DBINDEX_MODE_TEXT),
                                cursor.getString(DBINDEX_PROVIDER_TEXT),
                                cursor.getString(DBINDEX_INOUT_TEXT),
                                cursor.getDouble(DBINDEX_LATITUDE_DOUBLE),
                                cursor.getDouble(DBINDEX_LONGITUDE_DOUBLE),
                                cursor.getDouble(DBINDEX_ALTITUDE),
                                cursor.getFloat(DBINDEX_BEARING),
                                cursor.getFloat(DBINDEX_ACCURACY),
                                cursor.getFloat(DBINDEX_SPEED),
                                cursor.getLong(DBINDEX_TIME_LONG),
                                cursor.getString(DBINDEX_BEHAVIOR_STATUS_TEXT));

                        // UNKNOWN rows stay in the table but never reach any caller of the read
                        // methods.
                        if (data.getMotionStatus() != MotionDetectionStatus.UNKNOWN)
                        {
                            userBehaviorList.add(data);
                        }

                    } while (cursor.moveToNext());
                }
            }

            // The models are built from the cursor's values while reading, so the returned list
            // stays usable after the cursor is closed.
            cursor.close();
        }

        return userBehaviorList;
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    public void deleteAllData(SQLiteDatabase writeDB)
    {
        if (writeDB != null)
        {

            String query = "DELETE FROM " + TABLE_NAME + ";";
            writeDB.execSQL(query);
        }
    }

    /**
     * Migrates from oldVersion. Version 1 renames the old motion texts STAND and RIDE to
     * STATIONARY and VEHICLE and then adds behaviorText. Version 4 only adds behaviorText, and any
     * other value, 2 and 3 included, changes nothing.
     */
    public void upgrade(SQLiteDatabase db, int oldVersion)
    {
        if (db != null)
        {
            switch (oldVersion)
            {
                case 1:
                    String query1 = "UPDATE " + TABLE_NAME + " set " + KEY_USER_MODE_TEXT + " = \"STATIONARY\" where " + KEY_USER_MODE_TEXT + " = \"STAND\";";
                    String query2 = "UPDATE " + TABLE_NAME + " set " + KEY_USER_MODE_TEXT + " = \"VEHICLE\" where " + KEY_USER_MODE_TEXT + " = \"RIDE\";";
                    db.execSQL(query1);
                    db.execSQL(query2);
                    // fall through: version 1 also needs the behavior column

                case 4:
                    // ADD appends behaviorText as the last column, position 12, matching
                    // DBINDEX_BEHAVIOR_STATUS_TEXT; existing rows get NULL in it.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " add "
                            + KEY_BEHAVIOR_STATUS_TEXT + " TEXT");
                    break;

                default:
                    break;
            }
        }
    }
}
