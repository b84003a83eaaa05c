/*
 * Keeps a SQLite table, id_map in PlaceDetection.db, that maps each geofence monitor id to a place
 * id, a location method and a sticky value. Every public method is synchronized. Each one opens
 * the database through the helper, runs a single query, insert, update or delete, and closes it
 * again. unregisterByPlaceId is the exception: it opens the database twice, first to read the
 * sticky value and then to delete. Rows can be looked up by monitor id, which is the primary key,
 * or by place id together with location method. Errors are logged and reported as -1 or null, or
 * are only logged by the void methods.
 */
package com.samsung.android.intelligenceservice.useranalysis.detector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.secutil.Log;

import java.io.PrintWriter;

/**
 * DB access for geolocation monitor
 */
class PlaceResolver {
  private static final String TAG="UserAnalysis.PlaceResolver";
  /**
   * Created once in the constructor; each method fetches a database from it on demand and closes
   * that database before returning normally.
   */
  private DatabaseHelper mDbHelper = null;

  private static final String TABLE_NAME = "id_map";

  private static final String KEY_MONITOR_ID = "monitor_id";
  private static final String KEY_PLACE_ID = "place_id";
  private static final String KEY_LOCATION_METHOD = "location_method";
  private static final String KEY_STICKY = "sticky";

  /**
   * Only monitor_id is unique; place_id plus location_method is not, so lookups by place read the
   * first matching row, while deletes by place remove every matching row.
   */
  private static final String DATABASE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            KEY_MONITOR_ID + " INTEGER PRIMARY KEY NOT NULL, " +
            KEY_PLACE_ID + " INTEGER NOT NULL, " +
            KEY_LOCATION_METHOD + " INTEGER NOT NULL, " +
            KEY_STICKY + " INTEGER DEFAULT 0);";

  private static final String DATABASE_SELECT_BY_MONITOR =
        KEY_MONITOR_ID + " = ?";

  private static final String DATABASE_SELECT_BY_PLACE =
        KEY_PLACE_ID + " = ? AND " + KEY_LOCATION_METHOD + " = ?";

  private static final String DATABASE_NAME = "PlaceDetection.db";
  /**
   * Raising this value runs onUpgrade, which discards every stored mapping.
   */
  private static final int DATABASE_VERSION = 2;

  /**
   * Plain holder for one id_map row, filled by getMonitorInfo and getAllMonitorInfos.
   */
  public static class MonitorInfo {
    public int monitorId;
    public int placeId;
    public int locationMethod;
    public int sticky;

    MonitorInfo(int monitorId, int placeId, int locationMethod, int sticky) {
      this.monitorId = monitorId;
      this.placeId = placeId;
      this.locationMethod = locationMethod;
      this.sticky = sticky;
    }
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // There is no migration: a version change drops the table with all its rows and recreates it
      // empty.
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(db);
    }
  }

  public PlaceResolver(Context context) {
    mDbHelper = new DatabaseHelper(context);
  }

  /**
   * CONFLICT_REPLACE replaces any existing row with the same monitor id and resets sticky to 0;
   * for example, register(7, 3, 1) after a row (7, 4, 2, 1) leaves the single row (7, 3, 1, 0).
   */
  public synchronized void register(int monitorId, int placeId, int locationMethod) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_MONITOR_ID, monitorId);
    initialValues.put(KEY_PLACE_ID, placeId);
    initialValues.put(KEY_LOCATION_METHOD, locationMethod);
    // 0: default
    initialValues.put(KEY_STICKY, 0);

    // Stays -1 if the insert fails, because insertWithOnConflict also returns -1 on error; that
    // selects the failure log below.
    long ret = -1;
    try {
      SQLiteDatabase db = mDbHelper.getWritableDatabase();
      if (db == null) {
        Log.e(TAG, "db == null");
        return;
      }
      ret = db.insertWithOnConflict(TABLE_NAME, null, initialValues,
              SQLiteDatabase.CONFLICT_REPLACE);
      db.close();
    } catch (SQLiteException se) {
      se.printStackTrace();
      Log.e(TAG, "SQLiteException");
      return;
    }
    if (ret < 0) {
      Log.e(TAG, "Failed to register a monitor");
    } else {
      Log.d(TAG, "Monitor(mid=" + monitorId + ", m=" + locationMethod + ", pid=" + placeId + ") is registered.");
    }
  }

  /**
   * Returns the sticky value of the matching row, read before it is deleted, or -1 if the database
   * cannot be opened or throws. When no row matches, sticky stays 0, nothing is deleted and the
   * mismatch is logged.
   */
  public synchronized int unregisterByPlaceId(int placeId, int locationMethod) {
    int sticky = 0;
    SQLiteDatabase db;
    Cursor cursor;
    try {
      db = mDbHelper.getReadableDatabase();
      if (db == null) {
        Log.e(TAG, "db == null");
        return -1;
      }
      // If several rows match, only the first row's sticky value is returned.
      cursor = db.query(true, TABLE_NAME, new String[] {KEY_STICKY},
          DATABASE_SELECT_BY_PLACE, new String[] {String.valueOf(placeId), String.valueOf(locationMethod)},
          null, null, null, null);
    } catch (SQLiteException se) {
      se.printStackTrace();
      Log.e(TAG, "SQLiteException");
      return -1;
    }
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        sticky = cursor.getInt(cursor.getColumnIndex(KEY_STICKY));
      }
      cursor.close();
    }
    // The readable handle is closed before a writable one is fetched for the delete.
    db.close();

    try {
      db = mDbHelper.getWritableDatabase();
      if (db == null) {
        Log.e(TAG, "db == null");
        return -1;
      }
      int ret = db.delete(TABLE_NAME, DATABASE_SELECT_BY_PLACE,
            new String[] {String.valueOf(placeId), String.valueOf(locationMethod)});
      db.close();
      // A count of 0 or more than 1 is only logged; the method still returns the sticky value read
      // earlier.
      if (ret != 1) {
        Log.e(TAG, "Something wrong in id map database.");
      }
    } catch (SQLiteException se) {
      se.printStackTrace();
      Log.e(TAG, "SQLiteException");
      return -1;
    }
    Log.d(TAG, "Monitor(pid=" + placeId + ", m=" + locationMethod + ", s=" + sticky + ") is unregistered.");
    return sticky;
  }

  /**
   * Returns null both when no row has this monitor id and when the database cannot be opened or
   * the query throws.
   */
  public synchronized MonitorInfo getMonitorInfo(int monitorId) {
    int placeId;
    int locationMethod;
    int sticky;
    SQLiteDatabase db;
    Cursor cursor;
    try {
      db = mDbHelper.getReadableDatabase();
      if (db == null) {
        Log.e(TAG, "db == null");
        return null;
      }
      cursor = db.query(true, TABLE_NAME,
          new String[] {KEY_PLACE_ID, KEY_LOCATION_METHOD, KEY_STICKY},
          DATABASE_SELECT_BY_MONITOR, new String[] {String.valueOf(monitorId)}, null, null, null, null);
    } catch (SQLiteException se) {
      se.printStackTrace();
      Log.e(TAG, "SQLiteException");
      return null;
    }
    MonitorInfo info = null;
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        // Columns are read by position, following the projection order: place id, location method,
        // sticky.
        placeId = cursor.getInt(0);
        locationMethod = cursor.getInt(1);
        sticky = cursor.getInt(2);
        info = new MonitorInfo(monitorId, placeId, locationMethod, sticky);
      }
      cursor.close();
    }
    db.close();
    return info;
  }

  /**
   * An empty table gives a zero-length array, not null; null comes only from an unopenable
   * database or a thrown query. With zero rows the loop never runs, so the failed moveToFirst is
   * harmless.
   */
  public synchronized MonitorInfo[] getAllMonitorInfos() {
    MonitorInfo[] monirotInfos = null;
    int monitorId;
    int placeId;
    int locationMethod;
    int sticky;
    SQLiteDatabase db;
    Cursor cursor;

    try {
      db = mDbHelper.getReadableDatabase();
      if (db == null) {
        Log.e(TAG, "db == null");
        return null;
      }
      cursor = db.query(true, TABLE_NAME,
          new String[] {KEY_MONITOR_ID, KEY_PLACE_ID, KEY_LOCATION_METHOD, KEY_STICKY},
                        null, null, null, null, null, null);
    } catch (SQLiteException se) {
      se.printStackTrace();
      Log.e(TAG, "SQLiteException");
      return null;
    }
    if (cursor != null) {
      monirotInfos = new MonitorInfo[cursor.getCount()];
      cursor.moveToFirst();
      for (int i = 0; i < cursor.getCount(); i++) {
        // Positions 0 to 3 follow the projection order: monitor id, place id, location method,
        // sticky.
        monitorId = cursor.getInt(0);
        placeId = cursor.getInt(1);
        locationMethod = cursor.getInt(2);
        sticky = cursor.getInt(3);
        monirotInfos[i] = new MonitorInfo(monitorId, placeId, locationMethod, sticky);
        cursor.moveToNext();
      }
      cursor.close();
    }
    db.close();
    return monirotInfos;
  }

  /**
   * Changes only an existing row matched by monitor id and never inserts one; a count other than 1
   * means no row had that id.
   */
  public synchronized void setSticky(int monitorId, int sticky) {
    ContentValues regContentValues = new ContentValues();
    regContentValues.put(KEY_STICKY, sticky);
    try {
      SQLiteDatabase db = mDbHelper.getWritableDatabase();
      if (db == null) {
        Log.e(TAG, "db == null");
        return;
      }
      int ret = db.update(TABLE_NAME, regContentValues, DATABASE_SELECT_BY_MONITOR,
          new String[] {String.valueOf(monitorId)});
      db.close();
      if (ret != 1) {
        Log.e(TAG, "Something wrong in id map database.");
      }
    } catch (SQLiteException se) {
      se.printStackTrace();
      Log.e(TAG, "SQLiteException");
    }
  }

  /**
   * Deletes every row but keeps the table and its schema.
   */
  public synchronized void reset() {
    try {
      SQLiteDatabase db = mDbHelper.getWritableDatabase();
      if (db == null) {
        Log.e(TAG, "db == null");
        return;
      }
      db.delete(TABLE_NAME, null, null);
      db.close();
    } catch (SQLiteException se) {
      se.printStackTrace();
      Log.e(TAG, "SQLiteException");
    }
  }

  /**
   * Returns -1 both when no row matches and when the database fails; a successful add in
   * LocationMonitor never yields a negative id, so -1 cannot be confused with a real one.
   */
  public synchronized int getMonitorId(int placeId, int locationMethod) {
    SQLiteDatabase db;
    Cursor cursor;
    try {
      db = mDbHelper.getReadableDatabase();
      if (db == null) {
        Log.e(TAG, "db == null");
        return -1;
      }
      cursor = db.query(true, TABLE_NAME, new String[] {KEY_MONITOR_ID},
          DATABASE_SELECT_BY_PLACE, new String[] {String.valueOf(placeId), String.valueOf(locationMethod)},
          null, null, null, null);
    } catch (SQLiteException se) {
      // Unlike the other methods, this one passes the exception to the log instead of printing its
      // stack trace.
      Log.e(TAG, "It failed to get monitor id", se);
      return -1;
    }
    int id = -1;
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        id = cursor.getInt(cursor.getColumnIndex(KEY_MONITOR_ID));
      }
      cursor.close();
    }
    db.close();
    return id;
  }

  /**
   * Writes a "[resolver]" header and then one line per row in column order monitor, place, method,
   * sticky, for example "7, 3, 1, 0". Failures are written into the output instead of the log.
   */
  public synchronized void dump(final PrintWriter out) {
    out.println("[resolver]");
    SQLiteDatabase db;
    Cursor cursor;
    try {
      db = mDbHelper.getReadableDatabase();
      if (db == null) {
        out.println("null db");
        return;
      }
      // The projection is null, so all columns come back; that is why they are looked up by name
      // below.
      cursor = db.query(true, TABLE_NAME, null,
                        null, null, null, null, null, null);
    } catch (SQLiteException se) {
      out.println("exception");
      return;
    }
    if (cursor != null) {
      // A fresh cursor sits before the first row, so moveToNext alone visits every row, including
      // the first.
      while (cursor.moveToNext()) {
        int col;
        col = cursor.getColumnIndex(KEY_MONITOR_ID);
        int monitorId = cursor.getInt(col);

        col = cursor.getColumnIndex(KEY_PLACE_ID);
        int placeId = cursor.getInt(col);

        col = cursor.getColumnIndex(KEY_LOCATION_METHOD);
        int locationMethod = cursor.getInt(col);

        col = cursor.getColumnIndex(KEY_STICKY);
        int sticky = cursor.getInt(col);

        out.printf("%d, %d, %d, %d%n", monitorId, placeId, locationMethod, sticky);
      }
      cursor.close();
    }
    db.close();
  }
}
