/*
 * Builds and upgrades the place database schema for both open helpers. onCreate creates the place
 * table and seeds the default places in one transaction. onUpgrade drops the table and rebuilds
 * it, so any upgrade discards stored places. The static createTables and upgradeTables are shared
 * with SecurePlaceDbHelper. The number of seeded defaults depends on a configured count that is
 * read once and cached.
 */
package com.samsung.android.intelligenceservice.useranalysis.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.samsung.android.feature.FloatingFeature;

public class PlaceDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Place.db";

    /**
     * Cached default place count; 0 means not yet read, so a configured value of 0 is read again
     * on every call.
     */
    private static int sDefaultPlaceCount = 0;
    private static final String TAG = "UserAnalysis.DBH";

    public PlaceDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG,"PlaceDbHelper() ");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate() ");
        createTables(db);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() ");
        upgradeTables(db, oldVersion, newVersion);
    }

    static void createTables(SQLiteDatabase db) {
        Log.d(TAG, "createTables() ");

        // The table and its seed rows share one transaction, so a failure rolls back both.
        db.beginTransaction();

        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS place " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "timestamp_utc TIMESTAMP," +
                    "type INTEGER," +
                    "name TEXT NOT NULL DEFAULT ''," +
                    "category INTEGER," +
                    "location_type INTEGER," +
                    "address TEXT NOT NULL DEFAULT ''," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "radius INTEGER NOT NULL DEFAULT 0," +
                    "wifi_name TEXT," +
                    "wifi_bssid TEXT," +
                    "bluetooth_name TEXT," +
                    "bluetooth_mac_address TEXT," +
                    "monitoring_status INTEGER," +
                    "provider TEXT," +
                    "extra_data BLOB NOT NULL DEFAULT '');");

            // create default place after place table created
            insertDefaultPlace(db, 0, "Home", 1);
            insertDefaultPlace(db, 1, "Work", 2);
            insertDefaultPlace(db, 2, "Car", 3);

            // Ids 0 to 2 are always seeded; ids 3 and 4 only when the count exceeds 3. For
            // example, a count of 4 or 5 seeds all five rows, and a count of 3 seeds three.
            if (getDefaultPlaceCount() > 3) {
                insertDefaultPlace(db, 3, "School", 0);
                insertDefaultPlace(db, 4, "Gym", 0);
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // The error is rethrown after logging, so endTransaction in finally rolls back and the
            // caller still sees the failure.
            Log.d(TAG, "Error executing SQL " + e.getMessage());
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Both version numbers are ignored; any upgrade drops the place table with its rows and
     * recreates it with fresh default places.
     */
    static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS place");
        } catch (SQLiteException e) {
            Log.d(TAG, "Error executing SQL : " + e.getMessage());
            throw e;
        }
        createTables(db);
    }

    private static final String PLACE_DB_TEXT_TYPE = "TEXT";
    private static final String PLACE_DB_BLOB_TYPE = "BLOB";
    private static final String PLACE_DB_INTEGER_TYPE = "INTEGER";
    private static final String PLACE_DB_REAL_TYPE = "REAL";
    private static final String PLACE_DB_TIME_TYPE = "TIMESTAMP";
    private static final String PLACE_DB_DEFAULT_EMPTY_STRING = "DEFAULT ''";
    private static final String PLACE_DB_DEFAULT_INT_ZERO = "DEFAULT 0";
    private static final String PLACE_DB_NOT_NULL = "NOT NULL";
    private static final String PLACE_DB_PRIMARY_KEY_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
    private static final String SEC_FLOATING_FEATURE_DEFAULT_MYPLACE_COUNT = "SEC_FLOATING_FEATURE_CONTEXTSERVICE_CONFIG_DEF_MYPLACE_COUNT";

    /**
     * Writes a seed row with a fixed _id, so RestoreMyPlaceDb can later address defaults by id.
     * The row is stamped with the current time in milliseconds and a fixed provider string, and
     * unlisted columns take their declared defaults or null.
     */
    private static void insertDefaultPlace(SQLiteDatabase db, long id, String name, int category) {
        // type 1, location_type 0, monitoring_status 0
        db.execSQL("INSERT INTO place (_id,timestamp_utc,type,name,category,location_type,monitoring_status,provider) VALUES ("
                + id + "," +
                System.currentTimeMillis() + "," +
                "1,'" +
                name + "'," +
                category + "," +
                "0," +
                "0," +
                "'com.android.settings')");
    }

    /**
     * The first call reads the count through FloatingFeature, with 3 as the fallback argument;
     * later calls return the cached value. RestoreMyPlaceDb uses the same count to tell default
     * place ids from the others.
     */
    public static int getDefaultPlaceCount() {
        if (sDefaultPlaceCount == 0) {
            sDefaultPlaceCount = FloatingFeature.getInstance().getInteger(
                    PlaceDbHelper.SEC_FLOATING_FEATURE_DEFAULT_MYPLACE_COUNT, 3);
        }
        return sDefaultPlaceCount;
    }
}
