/*
 * Opens the same place database through SQLiteSecureOpenHelper, reusing PlaceDbHelper's name,
 * version and schema code so both helpers build identical tables. DbOpenHelperWrapper picks this
 * helper when the secure feature is supported and passes a password on every open.
 */
package com.samsung.android.intelligenceservice.useranalysis.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteSecureOpenHelper;
import android.util.Log;

public class SecurePlaceDbHelper extends SQLiteSecureOpenHelper {
    private static final String TAG = "UserAnalysis.SDBH";

    public SecurePlaceDbHelper(Context context) {
        super(context, PlaceDbHelper.DATABASE_NAME, null, PlaceDbHelper.DATABASE_VERSION);
        Log.d(TAG,"SecurePlaceDbHelper() ");
    }

    /**
     * Lets a caller choose a different database file name while keeping the shared version and
     * schema.
     */
    public SecurePlaceDbHelper(Context context, String name) {
        super(context, name, null, PlaceDbHelper.DATABASE_VERSION);
        Log.d(TAG,"SecurePlaceDbHelper: " + name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate() ");
        PlaceDbHelper.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() ");
        PlaceDbHelper.upgradeTables(db, oldVersion, newVersion);
    }
}
