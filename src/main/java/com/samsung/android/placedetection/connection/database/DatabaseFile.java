/*
 * Moves the app's database file into and out of app storage. Every entry point first checks the
 * static isDBBusy flag and isValid, then works through copyFile, using a temp_ copy of DB_NAME in
 * the database folder that all four methods share. Plain export decrypts the live file into that
 * temp copy with DatabaseManager's current password before copying it out. Plain import copies the
 * source into the temp slot, probes it without a password, then hands it to
 * DatabaseManager.importPlainDatabase. Secure export and import copy encrypted bytes as they are.
 */
package com.samsung.android.placedetection.connection.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteSecureOpenHelper;

import com.samsung.android.placedetection.common.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseFile {
	private static final String TAG = "DatabaseFile";
	/**
	 * When true, each entry point returns at once: false from the boolean methods, nothing from
	 * importPlainDB.
	 */
	private static boolean isDBBusy = false;

	public static boolean exportAsPlainDB(Context context, String filePath) {
		Log.v(TAG, "Exporting DB as Plain DB.");
		boolean isSuccess = false;

		if (isDBBusy) {
			isSuccess = false;
			return isSuccess;
		}

		isSuccess = isValid(context, filePath);
		if (isSuccess == false) {
			return isSuccess;
		}

		String dbPath = context.getDatabasePath(DatabaseManager.DB_NAME)
				.getPath();
		File dbFile = new File(dbPath);
		if (dbFile.exists() == false) {
			Log.v(TAG, "Error : Cannot export database. Database doesn't exist.");
			isSuccess = false;
			return isSuccess;
		}

		String tempFilePath = context.getDatabasePath(
				"temp_" + DatabaseManager.DB_NAME).getPath();
		File tempFile = new File(tempFilePath);
		try {
			// Clears a temp file left by an earlier run so the conversion starts from nothing; a
			// failed delete is only logged.
			if (tempFile.exists() == true) {
				if (tempFile.delete() == false) {
					Log.v(TAG, "Error : Failed to delete temporary file.");
				}
			}

			// Decrypts dbFile into tempFile using the password DatabaseManager currently holds. An
			// exception here skips the copy and the temp delete and lands in the catch, returning
			// false.
			SQLiteSecureOpenHelper.convert2PlainDB(dbFile,
					DatabaseManager.getInstance(context)
							.getSecureDBPassword(), tempFile);

			File targetFile = new File(filePath);
			if (targetFile.exists() == true) {
				if (targetFile.delete() == false) {
					Log.v(TAG, "Error : Failed to delete existing file.");
				}
			}
			// The return value is this copy's result; the temp delete after it only logs on
			// failure.
			isSuccess = copyFile(tempFilePath, filePath);

			if (tempFile.delete() == false) {
				Log.v(TAG, "Error : Failed to delete temp file.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Copies the encrypted file byte for byte without checking first that it exists; copyFile
	 * returns false when it does not.
	 */
	private static boolean exportAsSecureDB(Context context, String filePath) {
		Log.v(TAG, "Exporting DB as Secure DB.");
		boolean isSuccess = false;

		if (isDBBusy) {
			isSuccess = false;
			return isSuccess;
		}

		isSuccess = isValid(context, filePath);
		if (isSuccess == false) {
			return isSuccess;
		}

		String dbPath = context.getDatabasePath(DatabaseManager.DB_NAME)
				.getPath();
		isSuccess = copyFile(dbPath, filePath);

		return isSuccess;
	}

	public static void importPlainDB(Context context, String filePath) {
		Log.v(TAG, "Importing DB");

		if (isDBBusy) {
			return;
		}

		boolean isSuccess = false;

		isSuccess = isValid(context, filePath);
		if (isSuccess == false) {
			return;
		}

		String tempDbName = "temp_" + DatabaseManager.DB_NAME;
		String tempDbPath = context.getDatabasePath(tempDbName).getPath();
		isSuccess = copyFile(filePath, tempDbPath);
		if (isSuccess == false) {
			Log.v(TAG,
					"Failed to import DB. Please check if source is available.");
			return;
		}

		// A plain DB can be opened without a password and read directly.
		String sql = "SELECT * FROM behavior LIMIT 1";
		SQLiteDatabase db = null;
		try {
			db = new DatabaseOpenHelper_SQLite(context, tempDbName)
					.getReadableDatabase();
			if (db != null) {
				Cursor c = db.rawQuery(sql, null);
				// moveToFirst is false on an empty table, so a plain DB with no behavior rows is
				// rejected as well as one that cannot be read.
				isSuccess = c.moveToFirst();
				c.close();
				db.close();
			}
		} catch (Exception e1) {
			Log.v(TAG, "Importing DB is not Plain DB");
			isSuccess = false;
			if (db != null) {
				db.close();
			}
		}

		if (isSuccess == false) {
			return;
		} else {
			// Copies the source onto the temp path again after the probe connection is closed;
			// importPlainDatabase then reads that temp file.
			isSuccess = copyFile(filePath, tempDbPath);
		}

		DatabaseManager.getInstance(context).importPlainDatabase(tempDbPath,
				tempDbName);
		Log.v(TAG, "Importing finished.");
	}

	/**
	 * Copies the source to the temp path, then copies the temp file over the live database file,
	 * with no check of its content. Returns the second copy's result; a failed temp delete is only
	 * logged.
	 */
	public static boolean importSecureDB(Context context, String filePath) {
		Log.v(TAG, "Importing Secure DB");
		boolean isSuccess = false;

		if (isDBBusy) {
			isSuccess = false;
			return isSuccess;
		}

		isSuccess = isValid(context, filePath);
		if (isSuccess == false) {
			return isSuccess;
		}

		String dbPath = context.getDatabasePath(DatabaseManager.DB_NAME)
				.getPath();

		String tempDbName = "temp_" + DatabaseManager.DB_NAME;
		String tempDbPath = context.getDatabasePath(tempDbName).getPath();
		File tempDbFile = new File(tempDbPath);
		isSuccess = copyFile(filePath, tempDbPath);
		if (isSuccess == false) {
			Log.v(TAG,
					"Failed to import DB. Please check if source is available.");
			return isSuccess;
		}

		isSuccess = copyFile(tempDbPath, dbPath);
		if (tempDbFile.delete() == false) {
			Log.v(TAG, "Error : Failed to delete temporary file.");
		}

		return isSuccess;
	}

	/**
	 * Only null checks: an empty path passes here and then gets false from copyFile. The log text
	 * says export for imports too.
	 */
	private static boolean isValid(Context context, String filePath) {
		boolean isSuccess = false;
		if (context == null) {
			Log.v(TAG, "Failed to export. context is null.");
			return isSuccess;
		}

		if (filePath == null) {
			Log.v(TAG, "Failed to export. filePath is null.");
			return isSuccess;
		}

		isSuccess = true;
		return isSuccess;
	}

	/**
	 * Returns false when the source does not exist. Parent folders are made only when the
	 * destination is absent. If mkdirs fails, opening the output throws FileNotFoundException and
	 * the result is false, as it is after a read or write error. Both streams are closed either
	 * way.
	 */
	private static boolean copyFile(String filePath, String copyFile) {
		Log.v(TAG, "Copying " + filePath + " to " + copyFile);
		boolean isSuccess = false;

		File file = new File(filePath);
		File dstFile = new File(copyFile);

		try {
			if (file.exists()) {
				if (dstFile.exists() == false
						&& dstFile.getParentFile() != null) {
					if (dstFile.getParentFile().exists() == false) {
						if (dstFile.getParentFile().mkdirs()) {
							Log.v(TAG, "Parents folder(s) has(have) been created.");
						} else {
							Log.v(TAG, "Failed to create parents folders.");
						}
					}
				}

				try (FileInputStream fis = new FileInputStream(file);
						FileOutputStream newfos = new FileOutputStream(copyFile)) {
					int readcount = 0;
					byte[] buffer = new byte[1024];

					// Copies in 1024-byte chunks and writes only readcount bytes, so a 2500-byte
					// file goes out as 1024, 1024 and 452 bytes; read returns -1 at the end.
					while ((readcount = fis.read(buffer, 0, 1024)) != -1) {
						newfos.write(buffer, 0, readcount);
					}
				}
				// Reached only after both streams closed without an exception.
				isSuccess = true;
			}
		} catch (FileNotFoundException ex) {
			Log.v(TAG, "Error : FileNotFoundException");
			ex.printStackTrace();
		} catch (IOException e) {
			Log.v(TAG, "Error : IOException");
			e.printStackTrace();
		}

		return isSuccess;
	}
}
