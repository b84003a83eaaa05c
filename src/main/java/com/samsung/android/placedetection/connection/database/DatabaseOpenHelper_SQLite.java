/*
 * Opens the app's SQLite database through SQLiteOpenHelper. It creates the logging, cluster,
 * Bluetooth log and Bluetooth device-list tables when the file is new, and moves older schema
 * versions forward by falling through a version switch. Both open calls are serialized on one lock
 * per helper.
 */
package com.samsung.android.placedetection.connection.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.placedetection.connection.database.model.DBTable_BT_DeviceList;
import com.samsung.android.placedetection.connection.database.model.DBTable_BT_Log;
import com.samsung.android.placedetection.connection.database.model.DBTable_Cluster;
import com.samsung.android.placedetection.connection.database.model.DBTable_Logging;

/**
 * <PRE>
 * DatabaseOpenHelper_SQLite class For use sqlite DB
 * </PRE>
 *
 */
public class DatabaseOpenHelper_SQLite extends SQLiteOpenHelper {

    /**
     * Guards the inherited open calls, so two threads asking this helper for a database at once
     * are handled one after the other.
     */
    private final Object syncLock = new Object();

    /**
     * DatabaseOpenHelper_SQLite constructor.
     *
     * @param ctx DB context
     */
    public DatabaseOpenHelper_SQLite(final Context ctx) {
        super(ctx, DatabaseManager.DB_NAME, null, DatabaseManager.DB_VERSION);
    }

    /**
     * DatabaseOpenHelper_SQLite constructor.
     *
     * @param ctx    DB context
     * @param DBName DB name
     */
    public DatabaseOpenHelper_SQLite(final Context ctx, String DBName) {
        // Works like the single-argument form but takes a caller-chosen file name at the same
        // DatabaseManager.DB_VERSION.
        super(ctx, DBName, null, DatabaseManager.DB_VERSION);
    }

    /**
     * Create new database. creation timing(SQLite)
     *
     * @param db executes sql with this db
     * @see SQLiteOpenHelper#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only for a new file, so every table must be created here;
        // onUpgrade handles existing files.
        DBTable_Logging.getInstance().CreateTable(db);
        DBTable_Cluster.getInstance().CreateTable(db);
        DBTable_BT_Log.getInstance().CreateTable(db);
        DBTable_BT_DeviceList.getInstance().CreateTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int curVersion) {
        // For oldVersion 6, the Cluster table is dropped and rebuilt at case 6, again at 8 and
        // again at 10 before the break. For oldVersion 1, the Logging table is upgraded first,
        // then the Bluetooth log, and then Cluster is rebuilt. A version that matches no case runs
        // no step.
        switch (oldVersion) { // each case falls through to apply the later upgrades as well
            case 1:
                DBTable_Logging.getInstance().upgrade(db, oldVersion);
            case 2:
            case 3:
                DBTable_BT_Log.getInstance().upgrade(db, oldVersion);
                DBTable_Cluster.getInstance().dropTable(db);
                DBTable_Cluster.getInstance().CreateTable(db);

            case 4:
            case 5:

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
    public SQLiteDatabase getWritableDatabase() {

        // Only the open itself is inside the lock; the returned database is used outside it.
        synchronized (syncLock) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (syncLock) {
            return super.getReadableDatabase();
        }
    }
}
