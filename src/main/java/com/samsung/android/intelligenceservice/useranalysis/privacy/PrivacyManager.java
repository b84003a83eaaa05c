/*
 * Stores one integer bitmask of place-analysis consents per calling package in a local SQLite
 * table, and answers consent queries against it. A single process-wide instance opens the writable
 * database on the first getsInstance call and closes it in destroy. All public instance methods
 * synchronize on that instance. Each privacy item maps to one bit, so item value n becomes bit
 * n-1. When a package's consent is written or deleted, detection consent across all packages is
 * compared before and after, and place detection is notified through a local broadcast when it
 * flips.
 */
package com.samsung.android.intelligenceservice.useranalysis.privacy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.secutil.Log;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.detector.PlaceDetector;
import com.samsung.android.intelligenceservice.useranalysis.predictor.PlacePredictor;
import com.samsung.android.intelligenceservice.useranalysis.util.FeatureManager;

public class PrivacyManager {
    private static final String DATABASE_NAME = "privacy";
    private static final String TABLE_NAME = "place_privacy";
    private static final int DATABASE_VERSION = 1;
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_CONSENT_CODE = "consent_code";
    /**
     * package_name is the primary key, so each package holds at most one row; setUserConsent
     * relies on this to replace a row instead of adding a second one.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " (" + KEY_PACKAGE_NAME + " TEXT PRIMARY KEY NOT NULL,"
                    + " " + KEY_CONSENT_CODE + " INTEGER NOT NULL);";

    private static final String TAG = "UserAnalysis.PrivacyManager";

    public static final String EXTRA_KEY_CONSENT = "consent";

    public static final String ACTION_CONSENT_DETECTION_CHANGED =
            "com.samsung.android.internal.intelligence.useranalysis.action.CONSENT_DETECTION_CHANGED";

    private static PrivacyManager sInstance = null;

    private final SQLiteDatabase mDb;
    private final Context mContext;

    /**
     * Creates the singleton lazily with the first context passed, and later calls ignore their
     * argument. After destroy, the next call builds a new instance and reopens the database.
     */
    public static synchronized PrivacyManager getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrivacyManager(context);
        }

        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.onDestroy();
            sInstance = null;
        }
    }

    /**
     * Opening the writable database here runs DatabaseHelper.onCreate on first use, so the table
     * exists before any query. A SQLiteException is not caught and leaves getsInstance.
     */
    private PrivacyManager(Context context) {
        mContext = context;
        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
        mDb = dbHelper.getWritableDatabase();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every stored consent instead of migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            // Create everything again.
            onCreate(db);
        }
    }

    private synchronized void onDestroy() {
        mDb.close();
    }

    /**
     * Checks whether any registered package has consented to the item. It scans every row's code
     * and stops at the first one that contains the item's bit. Example: item value 2 gives mask 2,
     * so a row with code 1 yields false and a following row with code 3 yields true. An empty
     * table or a query error returns false.
     */
    public synchronized boolean isUserConsented(PlaceContract.PrivacyManager.PrivacyItem privacyItem) {
        boolean ret = false;
        int consentCodeItem = toConsentCode(privacyItem);
        Cursor cursor;
        try {
            cursor = mDb.query(TABLE_NAME, new String[]{KEY_CONSENT_CODE},
                    null, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException", e);
            return false;
        }

        if(cursor != null){
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int consentCode = cursor.getInt(0);
                    ret = ((consentCode & consentCodeItem) == consentCodeItem);
                } while(cursor.moveToNext() && !ret); // return true if any app has consented the privacyItem.
            }

            cursor.close();
        }
        return ret;
    }

    /**
     * This service's own package skips the table and always counts as consented. A package with no
     * row returns false.
     */
    public synchronized boolean isUserConsented(String packageName,
                                                PlaceContract.PrivacyManager.PrivacyItem privacyItem) {
        boolean ret = false;
        if(checkPrivacyByPass(packageName)){
            ret = true;
        }else{
            Cursor cursor;

            try {
                cursor = mDb.query(true, TABLE_NAME, new String[]{KEY_CONSENT_CODE},
                        KEY_PACKAGE_NAME + " = ? ", new String[]{packageName}, null, null,
                        null, null);

                if(cursor == null){
                    return ret;
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "SQLiteException", e);
                return false;
            }

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                int consentCode = cursor.getInt(0);
                ret = hasPrivacyItemInConsentCode(consentCode, privacyItem);
            }

            cursor.close();
        }
        return ret;
    }

    private boolean hasPrivacyItemInConsentCode(int consentCode, PlaceContract.PrivacyManager.PrivacyItem privacyItem){
        int consentCodeItem = toConsentCode(privacyItem);

        // This tests for a nonzero AND. For the single-bit masks that toConsentCode produces, it
        // gives the same result as the equality test in the any-package check.
        return (consentCode & consentCodeItem) != 0;
    }

    /**
     * Writes the package's whole bitmask, replacing any earlier value instead of OR-ing into it.
     * Detection consent across all packages is sampled before and after the write, so only a real
     * change triggers propagation. Returns false if the insert throws or returns a negative row
     * id.
     */
    public synchronized boolean setUserConsent(String packageName, int consentCode) {
        boolean consentDetectionLast = isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION);

        long ret;
        ContentValues value = new ContentValues();
        value.put(KEY_PACKAGE_NAME, packageName);
        value.put(KEY_CONSENT_CODE, consentCode);

        try {
            ret = mDb.insertWithOnConflict(TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e) {
            Log.e(TAG, "It failed to set consent code of " + packageName, e);
            return false;
        }

        if (ret < 0) {
            Log.e(TAG, "It failed to set consent code of " + packageName + ". ret = " + ret);
            return false;
        }else{
            boolean consentDetectionCurrent = isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION);
            if(consentDetectionLast != consentDetectionCurrent){
                propagateDetectionConsentChange(consentDetectionCurrent);
            }

            // When prediction is supported and the new code lacks the prediction bit, that
            // package's stored place categories are removed. This runs on every successful write,
            // even if the bit was already absent.
            if(FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)){
                if(!hasPrivacyItemInConsentCode(consentCode, PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION)){
                    PlacePredictor placePredictor = PlacePredictor.getInstance(mContext);
                    placePredictor.removeAllPlaceCategories(packageName);
                }
            }

            Log.d(TAG, "'" + packageName
                    + "' has been consented for code(" + consentCode + ")");
        }

        return true;
    }

    /**
     * Returns the stored bitmask, or 0 when the package has no row, or -1 when the query throws.
     * Callers must tell "no consent" apart from "error".
     */
    public synchronized int getUserConsent(String packageName) {
        Cursor cursor;

        try {
            cursor = mDb.query(true, TABLE_NAME, new String[]{KEY_CONSENT_CODE},
                    KEY_PACKAGE_NAME + " = ? ", new String[]{packageName}, null, null,
                    null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException: failed to get consent code of " + packageName, e);
            return -1;
        }

        int ret = 0;

        if(cursor != null){
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }

            cursor.close();
        }

        Log.d(TAG, "'" + packageName
                + "' has been consented for code(" + ret + ")");

        return ret;
    }

    /**
     * Deletes the package's row. When nothing was deleted, detection consent cannot have changed,
     * so nothing is propagated.
     */
    public synchronized void cleanUserConsent(String packageName) {
        boolean consentDetectionLast = isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION);

        int ret = 0;
        try {
            ret = mDb.delete(TABLE_NAME, KEY_PACKAGE_NAME + " = ? ", new String[]{packageName});
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException", e);
            return;
        }

        if(ret < 1){
            Log.d(TAG, "'" + packageName
                    + "' has not been registered. return without effects.");
        }else{
            boolean consentDetectionCurrent = isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION);
            if(consentDetectionLast != consentDetectionCurrent){
                propagateDetectionConsentChange(consentDetectionCurrent);
            }
        }
    }

    public synchronized String[] getConsentedPackages(PlaceContract.PrivacyManager.PrivacyItem privacyItem) {
        String[] packages = null;
        int consentCodeItem = toConsentCode(privacyItem);
        Cursor cursor;
        // The filter keeps rows whose code contains every bit of the item mask. Only the integer
        // mask computed here is concatenated into the clause.
        String selectClause = KEY_CONSENT_CODE + " & " + String.valueOf(consentCodeItem) + " == " + String.valueOf(consentCodeItem);
        try {
            cursor = mDb.query(TABLE_NAME, new String[]{KEY_PACKAGE_NAME},
                    selectClause, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException", e);
            return null;
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The extra slot holds this service's own package, which is appended after the
                // loop. For example, 2 matching rows give a 3-element array. When no row matches,
                // the method returns null instead of an array.
                packages = new String[cursor.getCount() + 1]; // plus itself
                cursor.moveToFirst();
                int i = 0;
                for (; i < cursor.getCount(); i++) {
                    packages[i] = cursor.getString(0);
                    cursor.moveToNext();
                }
                packages[i] = mContext.getPackageName(); // add useranalysis package itself
            }
            cursor.close();
        }
        Log.d(TAG, (packages != null ? packages.length : 0) + " packages are consented for ("
                + consentCodeItem + ").");

        return packages;
    }

    private boolean checkPrivacyByPass(String packageName) {
        // The comparison ignores case, and a null name never bypasses the table.
        return packageName != null && packageName.equalsIgnoreCase(mContext.getPackageName());
    }

    /**
     * Sends the new any-package detection state, as a boolean under EXTRA_KEY_CONSENT, by local
     * broadcast. The broadcast is sent between PlaceDetector registering and unregistering its
     * consent-changed listener. Nothing is sent when place detection is not a supported feature.
     */
    private void propagateDetectionConsentChange(boolean consentNew){
        Log.d(TAG, "Consent status for detection has been changed.");

        // Stop or resume detection if consent status has changed.
        if(!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_DETECTION)){
            Log.d(TAG, "place detection is not supported");
        }else{
            PlaceDetector placeDetector = PlaceDetector.getInstance(mContext);
            placeDetector.registerPrivacyConsentChangedListener();

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            if (localBroadcastManager != null) {
                Intent i = new Intent(ACTION_CONSENT_DETECTION_CHANGED);
                i.putExtra(PrivacyManager.EXTRA_KEY_CONSENT, consentNew);
                localBroadcastManager.sendBroadcast(i);
            }

            placeDetector.unregisterPrivacyConsentChangedListener();
        }
    }

    private static int toConsentCode(PlaceContract.PrivacyManager.PrivacyItem privacyItem) {
        return toConsentCodeFromPrivacyItemValue(privacyItem.getValue());
    }

    /**
     * Maps a 1-based item value to a single-bit mask: value 1 gives 1, and value 3 gives 1 << 2 =
     * 4.
     */
    public static int toConsentCodeFromPrivacyItemValue(int privacyItemValue) {
        return (1 << (privacyItemValue - 1));
    }
}
