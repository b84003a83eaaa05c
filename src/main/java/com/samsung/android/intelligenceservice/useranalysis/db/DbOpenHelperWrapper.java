/*
 * Picks one of two open helpers for the same place database at construction, based on whether the
 * secure database feature is supported, and routes every open and close through that helper. In
 * the secure case, the password bytes are fetched once and passed on each open. Otherwise the
 * plain helper opens without a password. Exactly one helper field is non-null after construction,
 * and the getters rely on that.
 */
package com.samsung.android.intelligenceservice.useranalysis.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.samsung.android.intelligenceservice.useranalysis.security.SecureDbManager;
import com.samsung.android.intelligenceservice.useranalysis.util.FeatureManager;

public class DbOpenHelperWrapper {

    private static final String TAG = "UserAnalysis";

    private PlaceDbHelper mDbHelper = null;
    private SecurePlaceDbHelper mSecureDbHelper = null;
    private final Context mContext;

    /**
     * Password bytes read once from SecureDbManager; they stay null when the plain helper is used.
     */
    private byte[] mPwd;

    public DbOpenHelperWrapper(Context context) {
        this.mContext = context;

        if (FeatureManager.isSupportedFeature(FeatureManager.FEATURE_SECURE_DB)) {
            mPwd = SecureDbManager.getPassword();
            mSecureDbHelper = new SecurePlaceDbHelper(context);
            Log.d(TAG, "Create SecureDbHelper");
            return;
        }

        mDbHelper = new PlaceDbHelper(context);
        Log.d(TAG, "Create DbHelper");
    }

    public SQLiteDatabase getReadableDb() {
        return mSecureDbHelper != null ? mSecureDbHelper.getReadableDatabase(mPwd)
                : mDbHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return mSecureDbHelper != null ? mSecureDbHelper.getWritableDatabase(mPwd)
                : mDbHelper.getWritableDatabase();
    }

    public Context getContext() {
        return mContext;
    }

    public void close() {
        if (mSecureDbHelper != null) {
            mSecureDbHelper.close();
        } else if (mDbHelper != null) {
            mDbHelper.close();
        }
    }
}
