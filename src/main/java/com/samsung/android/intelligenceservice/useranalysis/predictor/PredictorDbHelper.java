/*
 * Defines the predictor.db schema and opens the database. It holds one table of package/category
 * pairs and one table of wrong places reported per category. Callers create a new helper for every
 * operation and use the static table and column names declared below.
 */
package com.samsung.android.intelligenceservice.useranalysis.predictor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PredictorDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "predictor.db";

    /**
     * enabled place category table
     */
    static final String TABLE_ENABLED_PLACE_CATEGORY = "enabled_place_category";
    static final String KEY_PACKAGE_ID = "package_id";
    static final String KEY_PLACE_CATEGORY = "place_category";

    static final String TABLE_WRONG_PLACES = "wrong_places";
    static final String KEY_TIMESTAMP = "timestamp";
    static final String KEY_LOCATION_INFO = "location_info";
    static final String KEY_LOCATION_TYPE = "location_type";
    /**
     * The composite primary key with ON CONFLICT IGNORE turns a repeated package/category pair
     * into a silent no-op.
     */
    private static final String CREATE_TABLE_ENABLED_PLACE_CATEGORY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ENABLED_PLACE_CATEGORY
                    + " ("
                    + KEY_PACKAGE_ID + " TEXT NOT NULL, "
                    + KEY_PLACE_CATEGORY + " INTEGER NOT NULL"
                    + ", PRIMARY KEY(" + KEY_PACKAGE_ID + "," + KEY_PLACE_CATEGORY
                    + ") ON CONFLICT IGNORE);";
    /**
     * This table has no key, so identical reports are stored as separate rows.
     */
    private static final String CREATE_TABLE_WRONG_PLACES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_WRONG_PLACES
                    + " ("
                    + KEY_TIMESTAMP + " TIMESTAMP NOT NULL, "
                    + KEY_PLACE_CATEGORY + " INTEGER NOT NULL, "
                    + KEY_LOCATION_TYPE + " INTEGER NOT NULL, "
                    + KEY_LOCATION_INFO + " TEXT NOT NULL"
                    + ");";

    PredictorDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created. Both statements
     * also tolerate an existing table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENABLED_PLACE_CATEGORY);
        db.execSQL(CREATE_TABLE_WRONG_PLACES);
    }

    /**
     * Runs only when DATABASE_VERSION exceeds the stored version; as written, it leaves existing
     * tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no-op
    }
}
