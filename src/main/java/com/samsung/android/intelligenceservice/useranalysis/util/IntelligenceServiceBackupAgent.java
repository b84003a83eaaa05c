/*
 * Backs up and restores the "myplace_pref" shared preferences and the Place.db database file
 * through the standard backup helpers, each registered under its own key, and holds a shared lock
 * around both operations.
 */
package com.samsung.android.intelligenceservice.useranalysis.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.samsung.android.intelligenceservice.useranalysis.PlaceProvider;

import java.io.IOException;

public class IntelligenceServiceBackupAgent extends BackupAgentHelper {
    static final String PREFS_BACKUP_KEY = "all_prefs";
    static final String FILE_BACKUP_KEY = "all_files";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefHelper = new SharedPreferencesBackupHelper(this, "myplace_pref");
        addHelper(PREFS_BACKUP_KEY, prefHelper);

        Log.d("Orrin", "IntelligenceServiceBackupAgent.onCreate");
        // FileBackupHelper resolves names against the app's files directory, so the ../databases/
        // prefix reaches the databases directory beside it.
        FileBackupHelper fileHelper = new FileBackupHelper(this, "../databases/Place.db");
        addHelper(FILE_BACKUP_KEY, fileHelper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException{
        // Holding PlaceProvider.sDataLock for the whole backup makes any other code synchronized
        // on that object wait until the copy finishes.
        synchronized (PlaceProvider.sDataLock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        // Restore takes the same lock, so it runs only when no other block synchronized on that
        // object is running.
        synchronized (PlaceProvider.sDataLock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
