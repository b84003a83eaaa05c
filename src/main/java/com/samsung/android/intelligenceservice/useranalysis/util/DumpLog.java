/*
 * Keeps a small rolling log of recent events in its own SQLite database and prints it for dumps.
 * Callers either queue an entry through put, which posts the insert to the main thread's handler,
 * or write it at once on their own thread through putImmediately; both end in DumpMessage.insert.
 * The shared DumpLogDbHelper singleton owns the database, and the trigger it installs trims the
 * table so that it never holds more than 200 rows after an insert. dump reads every row back with
 * a formatted time, and close shuts the helper's database.
 */
package com.samsung.android.intelligenceservice.useranalysis.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DumpLog {
    public static final String TAG = "UserAnalysis";

    /**
     * Created in the static block at the end of the class, so put can use it from its first call.
     */
    private static final DumpLog sInstance;

    /**
     * Bound to the main looper, so every queued insert runs on the main thread, one after another
     * in posting order.
     */
    private final Handler mHandler;

    public static final String LOG_TIME_FORMAT = "MM-dd HH:mm:ss.SSS";

    private static class DumpMessage implements Runnable {
        private final Context mContext;

        private final String mTag;
        private final String mMessage;
        /**
         * Set when the message is built, not when it runs, so a queued entry keeps the time at
         * which put was called.
         */
        private long mTimestamp;

        public DumpMessage(Context context, String tag, String message) {
            mContext = context;
            mTag = tag;
            mMessage = message;
            mTimestamp = System.currentTimeMillis();
        }

        /**
         * Stores one row holding the timestamp in epoch milliseconds plus the text "tag: message".
         * The helper creates the database and table lazily on first use, and a SQLiteException is
         * only logged, never thrown to the caller.
         */
        public static void insert(Context context, String tag, String message, long timestamp) {
            try {
                SQLiteDatabase db = DumpLogDbHelper.getInstance(context).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(DumpLogDbHelper.DUMP_LOG_COLUMN_NAME_TIMESTAMP, timestamp);
                values.put(DumpLogDbHelper.DUMP_LOG_COLUMN_NAME_MESSAGE, tag + ": " + message);

                // SQLiteDatabase.insert returns -1 when the row could not be added, so a negative
                // id marks the failure.
                if (db.insert(DumpLogDbHelper.DUMP_LOG_TABLE_NAME, null, values) < 0) {
                    Log.e(DumpLog.TAG, "It failed to insert to " + DumpLogDbHelper.DUMP_LOG_TABLE_NAME + " table");
                }
            } catch (SQLiteException e) {
                Log.e(DumpLog.TAG, "It failed to get the database for " + DumpLogDbHelper.DUMP_LOG_TABLE_NAME);
            }
        }

        @Override
        public void run() {
            insert(mContext, mTag, mMessage, mTimestamp);
        }
    }

    private static class DumpLogDbHelper extends SQLiteOpenHelper {
        private static DumpLogDbHelper sInstance = null;

        /**
         * The first caller's context is the one kept; later calls get the same helper whatever
         * context they pass.
         */
        public static synchronized DumpLogDbHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DumpLogDbHelper(context);
            }
            return sInstance;
        }

        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "dump.db";

        public static final String DUMP_LOG_TABLE_NAME = "dump_log";
        public static final String DUMP_LOG_COLUMN_NAME_ID = BaseColumns._ID;
        public static final String DUMP_LOG_COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String DUMP_LOG_COLUMN_NAME_MESSAGE = "message";

        private static final String CREATE_TABLE_DUMP_LOG;

        static {
            // The resulting table has an autoincrement _id key, a timestamp column that receives
            // epoch milliseconds, and a message text column.
            StringBuilder sb = new StringBuilder();

            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(DUMP_LOG_TABLE_NAME);
            sb.append(" (");
            sb.append(DUMP_LOG_COLUMN_NAME_ID);
            sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
            sb.append(DUMP_LOG_COLUMN_NAME_TIMESTAMP + " DATETIME,");
            sb.append(DUMP_LOG_COLUMN_NAME_MESSAGE + " TEXT");
            sb.append(");");

            CREATE_TABLE_DUMP_LOG = sb.toString();
        }

        private static final int MAX_DUMP_LOG_COUNT = 200;
        private static final String AUTO_DELETE_TRIGGER_NAME = "auto_delete";
        private static final String CREATE_DUMP_LOG_TRIGGER;

        static {
            // After each insert, if the table holds more than MAX_DUMP_LOG_COUNT rows, the 10 rows
            // with the lowest _id are deleted. For example, the 201st row brings the count to 201,
            // so the table drops to 191 rows and then grows back to 200 before the next trim.
            StringBuilder sb = new StringBuilder();

            sb.append("CREATE TRIGGER IF NOT EXISTS ");
            sb.append(AUTO_DELETE_TRIGGER_NAME);
            sb.append(" AFTER INSERT ON ");
            sb.append(DUMP_LOG_TABLE_NAME);
            sb.append(" WHEN (select count() FROM ");
            sb.append(DUMP_LOG_TABLE_NAME + ") > ");
            sb.append(MAX_DUMP_LOG_COUNT);
            sb.append(" BEGIN ");
            sb.append("DELETE FROM " + DUMP_LOG_TABLE_NAME);
            sb.append(" WHERE " + DUMP_LOG_COLUMN_NAME_ID + " IN ");
            sb.append("(SELECT " + DUMP_LOG_COLUMN_NAME_ID);
            sb.append(" FROM " + DUMP_LOG_TABLE_NAME);
            sb.append(" ORDER BY " + DUMP_LOG_COLUMN_NAME_ID);
            sb.append(" ASC LIMIT 10);");
            sb.append(" END");

            CREATE_DUMP_LOG_TRIGGER = sb.toString();
        }

        private DumpLogDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created, so the trigger is in place before
            // the first row is stored.
            db.execSQL(CREATE_TABLE_DUMP_LOG);
            db.execSQL(CREATE_DUMP_LOG_TRIGGER);
        }

        /**
         * With DATABASE_VERSION at 1, there is no older schema to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DumpLog() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns at once, and the insert happens later on the main thread. Any exception from posting
     * is logged rather than thrown.
     */
    public static void put(Context context, String tag, String message) {
        try {
            sInstance.mHandler.post(new DumpMessage(context, tag, message));
        } catch (Exception e) {
            Log.e(DumpLog.TAG, "It failed to get application instance", e);
        }
    }

    /**
     * Writes synchronously on the calling thread, so the row is in the table when this returns,
     * unless the insert fails and is logged.
     */
    public static void putImmediately(Context context, String tag, String message) {
        DumpMessage.insert(context, tag, message, System.currentTimeMillis());
    }

    /**
     * Prints a header and then one line per stored row as "MM-dd HH:mm:ss.SSS tag: message" in the
     * default time zone. The query sets no ordering, so rows come back in SQLite's own order. A
     * SQLiteException prints "SQLiteException" to the output as well as to the log.
     */
    public static void dump(Context context, PrintWriter out) {
        out.println("[Recent Events]");
        try {
            DumpLogDbHelper helper = DumpLogDbHelper.getInstance(context);
            SQLiteDatabase db = helper.getReadableDatabase();

            Cursor cursor = db.query(DumpLogDbHelper.DUMP_LOG_TABLE_NAME,
                    null, null, null, null, null, null);

            if (cursor != null) {
                final DateFormat dateFormat = new SimpleDateFormat(LOG_TIME_FORMAT, Locale.US);
                // One Date object is reused for every row by resetting its time.
                Date date = new Date();

                while (cursor.moveToNext()) {
                    long timestamp = cursor.getLong(cursor.getColumnIndex
                            (DumpLogDbHelper.DUMP_LOG_COLUMN_NAME_TIMESTAMP));
                    String eventText = cursor.getString(cursor.getColumnIndex
                            (DumpLogDbHelper.DUMP_LOG_COLUMN_NAME_MESSAGE));

                    date.setTime(timestamp);
                    out.printf("%s %s%n", dateFormat.format(date), eventText);
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            out.println("SQLiteException");
            Log.e(DumpLog.TAG, "It failed to get the database for " +
                    DumpLogDbHelper.DUMP_LOG_TABLE_NAME + " (read)", e);
        }
    }

    /**
     * Closes only if a helper was ever created. The helper stays cached, so a later call opens the
     * database again through it.
     */
    public static void close() {
        if (DumpLogDbHelper.sInstance != null) {
            DumpLogDbHelper.sInstance.close();
        }
    }

    static {
        sInstance = new DumpLog();
    }
}
