/*
 * Stand-in for the device vendor's framework class android.database.sqlite.SQLiteSecureOpenHelper
 * (the encrypted SQLite): the database is a plain SQLite file opened through the platform's
 * SQLiteOpenHelper, but it still demands its password. The password a file is first opened with
 * is kept in a side file beside it ("<database>-pwd"); opening it with another password throws
 * SQLiteException. changeDBPassword replaces the kept password, convert2PlainDB checks it and
 * writes a plain copy.
 */
package android.database.sqlite;

import android.content.Context;
import android.database.DatabaseErrorHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public abstract class SQLiteSecureOpenHelper {
    private static final String PASSWORD_SUFFIX = "-pwd";

    private final Context mContext;
    private final String mName;
    private final SQLiteOpenHelper mHelper;

    public SQLiteSecureOpenHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    public SQLiteSecureOpenHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        mContext = context;
        mName = name;
        mHelper = new SQLiteOpenHelper(context, name, factory, version, errorHandler) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                SQLiteSecureOpenHelper.this.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteSecureOpenHelper.this.onUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(byte[] password) {
        return open(password, true);
    }

    public synchronized SQLiteDatabase getReadableDatabase(byte[] password) {
        return open(password, false);
    }

    private SQLiteDatabase open(byte[] password, boolean writable) {
        File dbFile = mContext.getDatabasePath(mName);
        boolean known = checkPassword(dbFile, password);
        SQLiteDatabase db = writable ? mHelper.getWritableDatabase() : mHelper.getReadableDatabase();
        if (!known) {
            storePassword(dbFile, password);
        }
        return db;
    }

    public synchronized void close() {
        mHelper.close();
    }

    /**
     * Stores newPassword as the password of db's file. Returns 0 on success, -1 otherwise.
     */
    public static int changeDBPassword(SQLiteDatabase db, byte[] newPassword) {
        try {
            storePassword(new File(db.getPath()), newPassword);
        } catch (SQLiteException e) {
            return -1;
        }
        return 0;
    }

    /**
     * Checks password against the one of encryptedFile and writes a plain copy of it to plainFile
     * (which must not exist yet). Throws SQLiteException on a wrong password or a failed copy.
     */
    public static void convert2PlainDB(File encryptedFile, byte[] password, File plainFile) {
        checkPassword(encryptedFile, password);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(encryptedFile.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            db.execSQL("VACUUM INTO ?", new Object[] {plainFile.getPath()});
        } finally {
            db.close();
        }
    }

    /**
     * Returns true when dbFile exists with a stored password equal to password; false when the
     * file or its stored password does not exist yet. Throws SQLiteException on another password.
     */
    private static boolean checkPassword(File dbFile, byte[] password) {
        File pwdFile = new File(dbFile.getPath() + PASSWORD_SUFFIX);
        if (!dbFile.exists() || !pwdFile.exists()) {
            return false;
        }
        byte[] stored;
        try {
            stored = Files.readAllBytes(pwdFile.toPath());
        } catch (IOException e) {
            throw new SQLiteException("unable to read the password of " + dbFile.getName());
        }
        if (!Arrays.equals(stored, password != null ? password : new byte[0])) {
            throw new SQLiteException("file is encrypted or is not a database: " + dbFile.getName());
        }
        return true;
    }

    private static void storePassword(File dbFile, byte[] password) {
        File pwdFile = new File(dbFile.getPath() + PASSWORD_SUFFIX);
        try {
            Files.write(pwdFile.toPath(), password != null ? password : new byte[0]);
        } catch (IOException e) {
            throw new SQLiteException("unable to store the password of " + dbFile.getName());
        }
    }
}
