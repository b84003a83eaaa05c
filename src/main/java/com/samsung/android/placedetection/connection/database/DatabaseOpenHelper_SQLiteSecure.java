package com.samsung.android.placedetection.connection.database;

import android.content.Context;
import android.database.DefaultSecureDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteSecureOpenHelper;

import com.samsung.android.placedetection.connection.database.model.DBTable_BT_DeviceList;
import com.samsung.android.placedetection.connection.database.model.DBTable_BT_Log;
import com.samsung.android.placedetection.connection.database.model.DBTable_Cluster;
import com.samsung.android.placedetection.connection.database.model.DBTable_Logging;

/**
 * <PRE>
 * DatabaseOpenHelper_SQLiteSecure class For use secure DB
 * </PRE>
 *
 */
public class DatabaseOpenHelper_SQLiteSecure extends SQLiteSecureOpenHelper {
    private final Object syncLock = new Object();

    /**
     * DatabaseOpenHelper_SQLiteSecure constructor.
     *
     * @param ctx DB context
     */
    public DatabaseOpenHelper_SQLiteSecure(final Context ctx) {
        // Raising version 11 makes onUpgrade run on existing database files.
        super(ctx, DatabaseManager.DB_NAME, null, DatabaseManager.DB_VERSION, new DefaultSecureDatabaseErrorHandler());
    }

    /**
     * DatabaseOpenHelper_SQLiteSecure constructor.
     *
     * @param ctx    DB context
     * @param DBName DB name
     */
    public DatabaseOpenHelper_SQLiteSecure(final Context ctx, String DBName) {
        super(ctx, DBName, null, DatabaseManager.DB_VERSION, new DefaultSecureDatabaseErrorHandler());
    }

    /**
     * Create new database. creation timing(SQLite)
     *
     * @param db executes sql with this db
     * @see SQLiteSecureOpenHelper#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        DBTable_Logging.getInstance().CreateTable(db);
        DBTable_Cluster.getInstance().CreateTable(db);
        DBTable_BT_Log.getInstance().CreateTable(db);
        DBTable_BT_DeviceList.getInstance().CreateTable(db);
    }

    /**
     * Upgrade database. upgrade timing(SQLiteSecure)
     *
     * @param db         executes sql with this db
     * @param oldVersion DB version
     * @param curVersion DB Target version
     * @see SQLiteSecureOpenHelper#onUpgrade(SQLiteDatabase, int,
     * int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int curVersion) {
        // Cases fall through as in the plain helper: an old version runs every later step, and
        // each upgrade call receives the original oldVersion.
        switch (oldVersion) { // each case falls through to apply the later upgrades as well
            case 1:
                DBTable_Logging.getInstance().upgrade(db, oldVersion);
            case 2:
            case 3:
                DBTable_BT_Log.getInstance().upgrade(db, oldVersion);
                // Each drop and recreate discards the cluster rows; only the last rebuild's schema
                // remains.
                DBTable_Cluster.getInstance().dropTable(db);
                DBTable_Cluster.getInstance().CreateTable(db);

            case 4:
            case 5:
                // Coming from version 1, the logging upgrade runs a second time here, still with
                // oldVersion 1, so it must tolerate being repeated.
                DBTable_Logging.getInstance().upgrade(db, oldVersion);
            case 6:
                DBTable_Cluster.getInstance().dropTable(db);
                DBTable_Cluster.getInstance().CreateTable(db);

            case 8:
                DBTable_Cluster.getInstance().dropTable(db);
                DBTable_Cluster.getInstance().CreateTable(db);

            case 10:
                DBTable_Cluster.getInstance().dropTable(db);
                DBTable_Cluster.getInstance().CreateTable(db);
                break;
        }
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public SQLiteDatabase getWritableDatabase(byte[] password) {

        // The password is passed on every open. One lock covers readable and writable opens, so a
        // triggered onCreate or onUpgrade runs for one caller at a time.
        synchronized (syncLock) {
            return super.getWritableDatabase(password);
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase(byte[] password) {
        synchronized (syncLock) {
            return super.getReadableDatabase(password);
        }
    }
}
