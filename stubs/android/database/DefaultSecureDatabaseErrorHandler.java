/*
 * Stand-in for the device vendor's framework class android.database.DefaultSecureDatabaseErrorHandler
 * (the corruption handler of the encrypted SQLite): it does what the platform's
 * DefaultDatabaseErrorHandler does, as the database file here is a plain SQLite file.
 */
package android.database;

import android.database.sqlite.SQLiteDatabase;

public class DefaultSecureDatabaseErrorHandler implements DatabaseErrorHandler {
    private final DefaultDatabaseErrorHandler mHandler = new DefaultDatabaseErrorHandler();

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        mHandler.onCorruption(dbObj);
    }
}
