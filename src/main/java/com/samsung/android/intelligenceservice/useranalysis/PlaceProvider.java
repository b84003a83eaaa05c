/*
 * Exposes a table of places through a content provider: query, insert, update and delete on the
 * "place" table, plus a call() entry point for consent, category, feedback and prediction-database
 * operations. Each data operation first turns the URI and the caller's selection into one where
 * clause with mergeUriAndSelection, which rejects unbalanced selections. It then adds a type != 3
 * filter for callers that may not see or touch those rows. Writes capture the affected rows as
 * PlaceInfo (delete before, update before and after, insert from the values), change the table
 * under the shared sDataLock, then notify observers, optionally send survey logs, broadcast
 * grouped change intents and mark backup data as changed. The calling package, which tests can
 * override, drives every permission, provider and filtering decision.
 */
package com.samsung.android.intelligenceservice.useranalysis;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.intelligenceservice.useranalysis.db.DbOpenHelperWrapper;
import com.samsung.android.intelligenceservice.useranalysis.db.PlaceDbHelper;
import com.samsung.android.intelligenceservice.useranalysis.detector.PlaceDetector;
import com.samsung.android.intelligenceservice.useranalysis.predictor.PlacePredictor;
import com.samsung.android.intelligenceservice.useranalysis.privacy.PrivacyManager;
import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;
import com.samsung.android.intelligenceservice.useranalysis.util.FeatureManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * mContext and mDbOpenHelperWrapper stay null until onCreate runs, so every entry point below
 * relies on the framework having created the provider first.
 */
public class PlaceProvider extends ContentProvider {
    private static final String TAG = "UserAnalysis.Provider";
    private static final String BUILD_TYPE = "ro.build.type";
    private static final String BUILD_TYPE_ENG = "eng";

    // Package names
    static final String PACKAGE_NAME_INTELLIGENCE_SERVICE = "com.samsung.android.intelligenceservice2";
    private static final String PACKAGE_NAME_LAUNCHER = "com.sec.android.app.launcher";

    public static final String OLD_LOCATION_TYPE = "old_location_type";
    public static final String CHANGED_BIT_SET = "changed_bit_set";

    /**
     * Read once when the class loads; when false, no survey broadcast is sent from insert, update
     * or delete.
     */
    private static boolean sNeedToSurvey;
    static {
        sNeedToSurvey = FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");
    }
    /**
     * One static lock taken around the insert, update and delete calls on the place table, so
     * every instance and every caller of deleteInternal serialize their writes on it; reads are
     * not locked.
     */
    public static final Object sDataLock = new Object();

    /**
     * Computed once from the ro.build.type system property; it gates the eng-only import and
     * export operations and the sample-package exemption in the delete filter.
     */
    private static final boolean sIsEngeenerBinary = BUILD_TYPE_ENG.equals(SystemProperties.get(BUILD_TYPE));

    // UriMatcher
    static final int PLACE = 1;
    static final int PLACE_ID = 2;
    /**
     * "place" matches the whole table and "place/#" matches a numeric row id; any other path
     * yields NO_MATCH, which mergeUriAndSelection and getType turn into an
     * UnsupportedOperationException.
     */
    static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.samsung.android.internal.intelligence.useranalysis", "place", PLACE);
        sUriMatcher.addURI("com.samsung.android.internal.intelligence.useranalysis", "place/#", PLACE_ID);
    }

    /**
     * call() requires callers to hold this permission, and the change broadcasts pass it as the
     * receiver permission.
     */
    static final String PERMISSION_READ_PLACE = "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE";
    static final String PERMISSION_WRITE_PLACE = "com.samsung.android.internal.intelligence.useranalysis.permission.WRITE_PLACE";

    private Context mContext = null;
    private DbOpenHelperWrapper mDbOpenHelperWrapper = null;
    /**
     * When non-null it replaces Binder's calling package in getCallingPackageInternal, so every
     * permission, consent and provider check sees this name instead.
     */
    private String mCallingPackageForTest = null;

    /**
     * Ordinals serve as bit positions in the CHANGED_BIT_SET value: TYPE is bit 0, NAME bit 1, and
     * so on up to PROVIDER at bit 13, with MAX at bit 14.
     */
    public enum PlaceColumnEnum {
        TYPE,
        NAME,
        CATEGORY,
        LOCATION_TYPE,
        ADDRESS,
        LATITUDE,
        LONGITUDE,
        RADIUS,
        WIFI_NAME,
        WIFI_BSSID,
        BLUETOOTH_NAME,
        BLUETOOTH_MAC_ADDRESS,
        MONITORING_STATUS,
        PROVIDER,
        MAX // NOTE : Do NOT change the order of existing items, just ADD new item before MAX
    }

    /**
     * Requires the read permission for every method, maps the method name to an op code, checks
     * PLACE_PREDICTION consent except for the three consent methods, and then dispatches. Only the
     * consent methods return a Bundle; the others return null.
     */
    @Override
    @Nullable
    public Bundle call(@NonNull final String method, @Nullable final String arg, final Bundle extras) {

        Bundle ret = null;
        String callingPackage = getCallingPackageInternal();
        PackageManager pm = mContext.getPackageManager();

        Log.d(TAG, "call: method=" + method + " requester=" + callingPackage);

        // A missing PackageManager returns null before any permission check or dispatch happens.
        if(pm == null){
            Log.e(TAG, "It failed to get package manager");
            return ret;
        }

        if(pm.checkPermission(PERMISSION_READ_PLACE, callingPackage)
                == PackageManager.PERMISSION_DENIED){
            Log.e(TAG, "no permission");
            throw new SecurityException(PERMISSION_READ_PLACE + " is required");
        }

        int op = -1;
        // The consent-management methods must work before consent exists, so they are the only
        // ones that skip the consent gate below.
        boolean checkConsent = true;
        PrivacyManager privacyManager = PrivacyManager.getsInstance(mContext);
        switch (method){
            case "clearUserFeedback":
                op = 1;
                break;

            case "addPlaceCategories":
                op = 2;
                break;

            case "removePlaceCategories":
                op = 3;
                break;

            case "importPredictionDb":
                op = 4;
                break;

            case "exportPredictionDb":
                op = 5;
                break;

            case "userFeedback":
                op = 0;
                break;

            case "setUserConsent":
                op = 6;
                checkConsent = false;
                break;

            case "unsetUserConsent":
                op = 7;
                checkConsent = false;
                break;

            case "isConsentAcquired":
                op = 8;
                checkConsent = false;
                break;

            default:
                op = -1;
                break;
        }

        // This check runs before the unknown-method branch, so an unknown method from an
        // unconsented caller raises IllegalStateException rather than
        // UnsupportedOperationException.
        if(checkConsent && !privacyManager.isUserConsented(callingPackage, PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION)){
            throw new IllegalStateException("User consent has not been set: PLACE_PREDICTION");
        }

        switch(op){
            case 0:
                userFeedback(extras);
                break;

            case 1:
                clearUserFeedback(extras);
                break;

            case 2:
                addPlaceCategoriesToPredict(callingPackage, extras);
                break;

            case 3:
                removePlaceCategoriesToPredict(callingPackage, extras);
                break;

            case 4:
                importPredictionDb(arg);
                break;

            case 5:
                exportPredictionDb(arg);
                break;

            case 6:
                ret = setUserConsent(privacyManager, callingPackage, arg, extras);
                break;

            case 7:
                ret = unsetUserConsent(privacyManager, callingPackage, extras);
                break;

            case 8:
                ret = isPrivacyConsentAcquired(privacyManager, callingPackage, arg);
                break;

            default:
                throw new UnsupportedOperationException("unknown operation: " + method);
        }

        return ret;
    }

    /**
     * Packs the feature id and "name_type" into a ContentValues and broadcasts it to the context
     * provider package; for example, name "Others" with type "GPS" gives extra "Others_GPS".
     */
    private static void sendSurveyBroadcast(Context context, String logId, String placeName, String placeType) {
        ContentValues values = new ContentValues();
        values.put("app_id", "com.android.settings");
        values.put("feature", logId);
        values.put("extra", placeName + "_" + placeType);
        Intent intent = new Intent();
        intent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
        intent.putExtra("data", values);
        intent.setPackage("com.samsung.android.providers.context");
        context.sendBroadcast(intent);
    }

    /**
     * One changed row notifies the item URI built from Place.CONTENT_URI and placeId; several rows
     * notify the URI passed in; a count of zero or less notifies nothing.
     */
    private static void notifyObserver(Context context, final Uri uri, int cnt, int placeId) {

        if (cnt == 1) {
            Uri notify_uri = ContentUris.withAppendedId(
                    PlaceContract.Place.CONTENT_URI, placeId);
            Log.d(TAG, "notify_uri : " + notify_uri);
            context.getContentResolver().notifyChange(notify_uri, null);

        } else if (cnt > 1) {
            Log.d(TAG, "notify_uri : " + uri);
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Public and static so other code can delete with its own wrapper and table, but the snapshot
     * of rows is always read from "place". Returns 0 without touching the database when the
     * selection matches nothing or the read fails.
     */
    public static int deleteInternal(DbOpenHelperWrapper dbOpenHelperWrapper, String dbTableName,
            Uri uri, String selection, String[] selectionArgs) {
        int affectedRows = 0;
        // The rows are read before deletion because afterwards they are gone, and the
        // notification, survey logs and broadcast all need their id, name, type and location type.
        ArrayList<PlaceInfo> placeInfoList = getSelectedPlaceInfo(dbOpenHelperWrapper, selection, selectionArgs);

        if (placeInfoList == null || placeInfoList.isEmpty()) {
            return 0;
        }

        SQLiteDatabase db = dbOpenHelperWrapper.getWritableDb();
        try {
            synchronized(sDataLock) {
                affectedRows = db.delete(dbTableName, selection, selectionArgs);
            }
        } catch (SQLiteException e) {
            // A failed delete leaves affectedRows at 0, so none of the notifications below are
            // sent.
            Log.e(TAG, "delete - delete() SQLiteException!!!", e);
        }
        Log.i(TAG, "delete()" + ", dbTableName: " + "place" + ", affectedRows: " + affectedRows + " deleted");

        if (affectedRows > 0) {

            Context context = dbOpenHelperWrapper.getContext();
            // With one deleted row the observer gets the item URI of the first snapshot row; a
            // null uri from a direct caller falls back to the table URI.
            notifyObserver(context, (uri == null ? PlaceContract.Place.CONTENT_URI : uri), affectedRows, placeInfoList.get(0).id);

            if (sNeedToSurvey) {
                sendSurveyLogForDelete(context, placeInfoList);
            }

            broadcastPlaceChangedIntent(context, "delete", placeInfoList, null);

            // Backup and Restore
            BackupManager.dataChanged(PACKAGE_NAME_INTELLIGENCE_SERVICE);
        }

        return affectedRows;
    }

    @Override
    public int delete(@NonNull final Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete(Uri, String, String[]) - uri: " + uri + ", selection: " + selection + ", args: " + Arrays.toString(selectionArgs));

        // The URI id is merged in first, and the system-predicted filter is then wrapped around
        // the combined clause, so a caller's OR cannot bypass the filter.
        selection = mergeUriAndSelection(uri, selection);
        selection = appendSelectionForFilteringSystemPredictedPlaceIfNeeded(selection);
        return deleteInternal(mDbOpenHelperWrapper, "place", uri, selection, selectionArgs);
    }

    /**
     * For "place/5" with selection "name='a'" this returns "(name='a') AND _id=5"; for the plain
     * table URI it returns the selection unchanged, which may be null.
     */
    private String mergeUriAndSelection(Uri uri, String selection) {
        checkSelectionIsSelfContained(selection);
        String whereClauseAppended = null;
        switch (sUriMatcher.match(uri)) {
            case PLACE:
                whereClauseAppended = selection;
                break;
            case PLACE_ID:
                // The "#" pattern guarantees this segment is all digits, so it can be placed
                // directly into the clause.
                String id = uri.getLastPathSegment();
                whereClauseAppended = "_id" + "=" + id;
                if (selection != null) {
                    whereClauseAppended = "(" + selection + ") AND " + whereClauseAppended;
                }
                break;
            default:
                throw new UnsupportedOperationException("Operation not supported for uri:" + uri.toString());
        }
        return whereClauseAppended;
    }

    /**
     * Scans the selection so that wrapping it in "(...) AND ..." cannot be escaped. Quoted text,
     * bracketed identifiers and comments are skipped, parentheses are counted, and an unterminated
     * quote, a ')' without a matching '(' or a leftover '(' throws IllegalArgumentException. For
     * example, "a=1) OR (b=2" fails at the first ')', while "name='(x'" passes because the '(' is
     * inside quotes.
     */
    private static void checkSelectionIsSelfContained(String selection) {
        if (selection == null) {
            return;
        }
        int depth = 0;
        int length = selection.length();
        for (int i = 0; i < length; i++) {
            char c = selection.charAt(i);
            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                // A '[' is closed by ']', and each quote character is closed by the same
                // character; jumping i to the closer skips everything in between, including
                // parentheses.
                int end = selection.indexOf(c == '[' ? ']' : c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Invalid selection: " + selection);
                }
                i = end;
            } else if (c == '-' && i + 1 < length && selection.charAt(i + 1) == '-') {
                int end = selection.indexOf('\n', i + 2);
                i = end < 0 ? length : end;
            } else if (c == '/' && i + 1 < length && selection.charAt(i + 1) == '*') {
                int end = selection.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 1;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                throw new IllegalArgumentException("Invalid selection: " + selection);
            }
        }
        // A positive depth means some '(' was never closed, for example "(a=1".
        if (depth != 0) {
            throw new IllegalArgumentException("Invalid selection: " + selection);
        }
    }

    /**
     * Only PACKAGE_NAME_INTELLIGENCE_SERVICE, and on eng builds the sample package, may delete
     * rows of type 3; every other caller gets the filter added.
     */
    private String appendSelectionForFilteringSystemPredictedPlaceIfNeeded(String selection) {
        String callingPackage = getCallingPackageInternal();
        if(!PACKAGE_NAME_INTELLIGENCE_SERVICE.equals(callingPackage)
                && !(sIsEngeenerBinary && "com.samsung.android.internal.intelligence.useranalysis.sample.Place".equals(callingPackage))){
            selection = appendSelectionForFilteringSystemPredictedPlace(selection);
        }

        return selection;
    }

    /**
     * A null selection becomes "type!=3"; otherwise "x=1" becomes "(x=1) AND type!=3".
     */
    private String appendSelectionForFilteringSystemPredictedPlace(String selection){
        String selectionToAdd = "type" + "!=" + 3;

        if(selection == null){
            selection = selectionToAdd;

        } else {
            selection = "(" + selection + ") AND " + selectionToAdd;
        }

        return selection;
    }

    /**
     * A snapshot of one place row, used to build broadcast bundles, survey logs and dump lines,
     * and to diff old and new values in update.
     */
    private static class PlaceInfo {
        public int id;
        public int type;
        public String name;
        public int category;
        public int locationType;
        public String address;
        public double latitude;
        public double longitude;
        public int radius;
        public String wifiName;
        public String wifiBssId;
        public String btName;
        public String btMacAddress;
        public int monitoringStatus;
        public String provider;

        /**
         * The order here must match the cursor indices read in the constructor below; reordering
         * one without the other shifts every field.
         */
        static String[] COLUMNS = {
                "_id",
                "type",
                "name",
                "category",
                "location_type",
                "address",
                "latitude",
                "longitude",
                "radius",
                "wifi_name",
                "wifi_bssid",
                "bluetooth_name",
                "bluetooth_mac_address",
                "monitoring_status",
                "provider"
        };

        /**
         * Expects a cursor that was queried with COLUMNS and is already positioned on a row.
         */
        public PlaceInfo(Cursor cursor) {
            id = cursor.getInt(0);
            type = cursor.getInt(1);
            name = cursor.getString(2);
            category = cursor.getInt(3);
            locationType = cursor.getInt(4);
            address = cursor.getString(5);
            latitude = cursor.getDouble(6);
            longitude = cursor.getDouble(7);
            radius = cursor.getInt(8);
            wifiName = cursor.getString(9);
            wifiBssId = cursor.getString(10);
            btName = cursor.getString(11);
            btMacAddress = cursor.getString(12);
            monitoringStatus = cursor.getInt(13);
            provider = cursor.getString(14);
        }

        /**
         * Used by insert before a row id exists; the fields not set here keep their Java defaults
         * until provider is filled in later.
         */
        public PlaceInfo(int id, int type, String name, int category, int locationType) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.category = category;
            this.locationType = locationType;
        }
    }

    /**
     * Returns null, not an empty list, when the query fails or matches no rows, so callers must
     * check for both null and empty.
     */
    private static ArrayList<PlaceInfo> getSelectedPlaceInfo(DbOpenHelperWrapper dbOpenHelperWrapper, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbOpenHelperWrapper.getReadableDb();
            cursor = db.query(
                    "place",
                    PlaceInfo.COLUMNS,
                    selection, selectionArgs,
                    null, null, null, null);
        } catch (SQLiteDatabaseCorruptException sdce) {
            Log.d(TAG, "delete - query()", sdce);
        } catch (SQLiteException e) {
            Log.e(TAG, "delete - query() SQLiteException!!!", e);
        }

        ArrayList<PlaceInfo> placeInfoList = null;

        if (cursor != null) {
            int cnt = cursor.getCount();
            Log.d(TAG, "cursor : cnt = " + cnt);

            if (cnt > 0) {
                placeInfoList = new ArrayList<PlaceInfo>(cnt);
                while (cursor.moveToNext()) {
                    placeInfoList.add(new PlaceInfo(cursor));
                }
            }
            // The cursor is closed here because only the copied PlaceInfo objects leave this
            // method.
            cursor.close();

        } else {
            Log.d(TAG, "cursor == null");
        }

        return placeInfoList;
    }

    /**
     * For each deleted row, sends one "RMMP" log per set location-type bit: 1 maps to GPS, 2 to
     * WIFI and 4 to BT, so location type 5 sends GPS and BT.
     */
    private static void sendSurveyLogForDelete(Context context, ArrayList<PlaceInfo> placeInfoList) {
        for(PlaceInfo placeInfo : placeInfoList) {
            int locationType = placeInfo.locationType;
            String name = "Others";
            // Only ids below the default place count report their real name; every other place is
            // logged as "Others".
            if (placeInfo.id < PlaceDbHelper.getDefaultPlaceCount()) {
                name = placeInfo.name;
            }
                if ((locationType & 1) > 0) {
                    sendSurveyBroadcast(context, "RMMP", name, "GPS");
                }

                if ((locationType & 2) > 0) {
                    sendSurveyBroadcast(context, "RMMP", name, "WIFI");
                }

                if ((locationType & 4) > 0) {
                    sendSurveyBroadcast(context, "RMMP", name, "BT");
            }
        }
    }

    /**
     * Returns a directory MIME type for the table URI and an item type for "place/#"; any other
     * URI throws.
     */
    @Override
    public String getType(@NonNull final Uri uri) {
        Log.i(TAG, "getType(Uri) - uri: " + uri);

        String resultType = null;
        switch (sUriMatcher.match(uri)) {
            case PLACE:
                resultType = "vnd.android.cursor.dir/place";
                break;
            case PLACE_ID:
                resultType = "vnd.android.cursor.item/place";
                break;
            default:
                throw new UnsupportedOperationException("Operation not supported for uri:" + uri.toString());
        }

        return resultType;
    }

    /**
     * Returns the new row's URI, or null when validation rejects the values or the insert fails.
     * Observers, survey logs, broadcasts and backup run only after a successful insert.
     */
    @Override
    @Nullable
    public Uri insert(@NonNull final Uri uri, ContentValues values) {
        Log.d(TAG, "insert(Uri, ContentValues) - uri: " + uri);
        Uri resultUri = null;

        PlaceInfo placeInfo = checkValidityAndGetPlaceInfo(values);
        if(placeInfo != null){
            Log.d(TAG, "provider : " + placeInfo.provider);

            // The timestamp is added after validation and so overwrites any timestamp_utc the
            // caller supplied.
            values.put("timestamp_utc", System.currentTimeMillis());

            long rowId = -1;
            try {
                synchronized (PlaceProvider.sDataLock) {
                    rowId = mDbOpenHelperWrapper.getWritableDb().insert("place", null, values);
                }

            } catch (SQLiteDatabaseCorruptException sdce) {
                // SQLiteDatabaseCorruptException is caught before its parent SQLiteException so
                // that corruption is logged separately; both leave rowId at -1.
                Log.d(TAG, "insert - insert()", sdce);
            } catch (SQLiteException e) {
                Log.e(TAG, "insert - insert() SQLiteException!!!", e);
            }

            // The cast keeps the low 32 bits of the row id, and -1 stays -1 when the insert
            // failed.
            placeInfo.id = (int)rowId;

            Log.i(TAG, "insert()" + ", dbTableName: " + "place" + ", rowId: " + rowId + " inserted");
            // A negative rowId means the insert failed, so resultUri stays null and nothing is
            // announced.
            if (rowId >= 0) {
                notifyObserver(mContext, uri, 1, placeInfo.id);

                if (sNeedToSurvey) {
                    sendSurveyLogForInsert(placeInfo);
                }

                ArrayList<PlaceInfo> placeInfoList = new ArrayList<>(1);
                placeInfoList.add(placeInfo);
                broadcastPlaceChangedIntent(mContext, "insert", placeInfoList, null);
                resultUri = ContentUris.withAppendedId(uri, rowId);

                // Backup and Restore
                BackupManager.dataChanged(PACKAGE_NAME_INTELLIGENCE_SERVICE);
            }
        }

        return resultUri;
    }

    // isValid, provider
    private PlaceInfo checkValidityAndGetPlaceInfo(ContentValues values){
        // Returns null to reject the insert when any of type, name, category, location_type or
        // monitoring_status is missing. It also rejects a system-predicted type from callers other
        // than the intelligence service, and rejects an invalid provider. On success it returns a
        // PlaceInfo with id -1 and the provider taken from values.
        Integer type = values.getAsInteger("type");
        String name = values.getAsString("name");
        Integer category = values.getAsInteger("category");
        Integer locationTypes = values.getAsInteger("location_type");
        Integer monitoringStatus = values.getAsInteger("monitoring_status");

        if(type == null || name == null || category == null || locationTypes == null || monitoringStatus == null) {
                Log.i(TAG, "Please insert type, name, category, location_type, monitoring_status columns!!!");
                return null;
        }

        PlaceInfo placeInfo = new PlaceInfo(-1, type, name, category, locationTypes);
        String callingPackage = getCallingPackageInternal();
        if(placeInfo.type == PlaceContract.Place.TYPE_SYSTEM_PREDICTED
                && !PACKAGE_NAME_INTELLIGENCE_SERVICE.equals(callingPackage)) {
            Log.e(TAG, "It is not permitted to insert a system-predicted place: " + callingPackage);
            return null;
        }

        // This call may write the caller's package into values, so provider must be read back from
        // values only after it returns.
        if(!checkProviderValidityAndFillProvider(callingPackage, values)) {
            return null;
        }
        placeInfo.provider = values.getAsString("provider");

        return placeInfo;
    }

    /**
     * Runs after insert has set placeInfo.id to the new row id, so the default-place name check
     * compares the real id.
     */
    private void sendSurveyLogForInsert(PlaceInfo placeInfo) {
            String name = "Others";
            if (placeInfo.id < PlaceDbHelper.getDefaultPlaceCount()) {
                name = placeInfo.name;
            }
        int locationType = placeInfo.locationType;

            if ((locationType & 1) > 0) {
                sendSurveyBroadcast(mContext, "ADMP", name, "GPS");
            }

            if ((locationType & 2) > 0) {
                sendSurveyBroadcast(mContext, "ADMP", name, "WIFI");
            }

            if ((locationType & 4) > 0) {
                sendSurveyBroadcast(mContext, "ADMP", name, "BT");
            }
        }

    /**
     * Opening the database is left to DbOpenHelperWrapper, and the place detector singleton is
     * created only when that feature is supported; the method always reports success.
     */
    @Override
    public boolean onCreate() {
        Log.d(TAG, "PlaceProvider onCreate()");

        mContext = getContext();
        mDbOpenHelperWrapper = new DbOpenHelperWrapper(mContext);

        if (FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_DETECTION)) {
            PlaceDetector.getInstance(mContext);
        }

        return true;
    }

    /**
     * Returns null instead of throwing when the query fails, so query() and any other caller must
     * handle a null cursor.
     */
    public static Cursor queryInternal(DbOpenHelperWrapper dbOpenHelperWrapper, String dbTableName, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = dbOpenHelperWrapper.getReadableDb().query(
                    dbTableName, projection,
                    selection, selectionArgs, null, null, sortOrder, null);
        } catch (SQLiteDatabaseCorruptException sdce) {
            Log.d(TAG, "query - query()", sdce);
        } catch (SQLiteException e) {
            Log.e(TAG, "query - query() SQLiteException!!!", e);
        }

        return cursor;
    }

    /**
     * The URI and selection are merged first, and the privacy filter is then wrapped around the
     * result, so the type filter applies to the combined clause.
     */
    @Override
    public Cursor query(@NonNull final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        selection = mergeUriAndSelection(uri, selection);
        selection = getPrivacyGuardedFilter(selection);
        Cursor cursor = queryInternal(mDbOpenHelperWrapper, "place", projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // Registers the cursor on the request URI, so the notifyChange calls made by writes
            // can trigger a requery.
            cursor.setNotificationUri(mContext.getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Returns false when a restricted caller supplies provider, and otherwise stamps values with
     * the calling package. For example, app "a.b" inserting without provider stores provider
     * "a.b". A null calling package, PACKAGE_NAME_INTELLIGENCE_SERVICE and PACKAGE_NAME_LAUNCHER
     * pass with values unchanged.
     */
    private boolean checkProviderValidityAndFillProvider(String callingPackage, ContentValues values){
        String provider = values.getAsString("provider");

        // Callers other than intelligenceservice2 and the launcher may not set the provider column;
        // it is filled with the calling package instead.
        if (callingPackage != null && !callingPackage.equals(PACKAGE_NAME_INTELLIGENCE_SERVICE) && !callingPackage.equals(PACKAGE_NAME_LAUNCHER)) {
            if(provider != null) {
                Log.i(TAG, "Please don't input provider column. provider=" + provider);
                return false;
            }
            values.put("provider", callingPackage);
        }

        return true;
    }

    /**
     * Returns the number of rows the database reported as updated. It returns 0 when the provider
     * check fails or nothing matches, and throws when a non-service caller tries to set the
     * system-predicted type.
     */
    @Override
    public int update(@NonNull final Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "update(Uri, ContentValues, String, String[]) - uri: " + uri + ", selection: " + selection + ", args: " + Arrays.toString(selectionArgs));
        PlaceInfo newPlaceInfo = null;
        int affectedRows = 0;
        ArrayList<PlaceInfo> placeInfoList = null;
        SparseArray<PlaceInfo> oldPlaceInfoList = null;

        String callingPackage = getCallingPackageInternal();
        // A rejected provider value returns 0 before the selection is validated or any row is
        // read.
        if(!checkProviderValidityAndFillProvider(callingPackage, values)) {
            return affectedRows;
        }

        String updateWhereClause = mergeUriAndSelection(uri, selection);
        // Only the intelligence service may write type TYPE_SYSTEM_PREDICTED or update rows of
        // type 3; everyone else is blocked from the first and filtered away from the second.
        if(!PACKAGE_NAME_INTELLIGENCE_SERVICE.equals(callingPackage)) {
            Integer type = values.getAsInteger("type");
            if(type != null && type == PlaceContract.Place.TYPE_SYSTEM_PREDICTED){
                Log.e(TAG, "type cannot be changed to system predicted");
                throw new IllegalArgumentException("type cannot be changed to TYPE_SYSTEM_PREDICTED");
            }
            updateWhereClause = appendSelectionForFilteringSystemPredictedPlace(updateWhereClause);
        }

        // The old values are read with the same where clause and arguments that the update will
        // use, so the snapshot matches the rows about to change.
        placeInfoList = getSelectedPlaceInfo(mDbOpenHelperWrapper, updateWhereClause, selectionArgs);

        if (placeInfoList != null && !placeInfoList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("_id" + " IN (");
            // Keyed by row id so that broadcastPlaceChangedIntent and sendSurveyLogForUpdate can
            // pair each re-read row with its old values.
            oldPlaceInfoList = new SparseArray<>(placeInfoList.size());
            for (PlaceInfo p : placeInfoList) {
                oldPlaceInfoList.put(p.id, p);
                builder.append(p.id).append(",");
            }
            // Closing the list by repeating the first id absorbs the trailing comma; ids 4 and 7
            // give "_id IN (4,7,4)", which still matches exactly those rows.
            builder.append(placeInfoList.get(0).id).append(")");

            // The update uses the original where clause, but the rows are re-read afterwards by
            // the saved id list, because changed columns may no longer match that clause.
            try {
                synchronized(sDataLock) {
                    affectedRows = mDbOpenHelperWrapper.getWritableDb().update("place", values, updateWhereClause, selectionArgs);
                }
            } catch (SQLiteException sqe) {
                sqe.printStackTrace();
                Log.d(TAG, "update - update() SQLiteException!!!");
            }

            StringBuilder logMessage = new StringBuilder();
            logMessage.append("update()").append(", dbTableName : ").append("place").append(", affectedRows = ").append(affectedRows).append(" updated");
            Log.d(TAG, logMessage.toString());

            // Broadcasting
            placeInfoList = getSelectedPlaceInfo(mDbOpenHelperWrapper, builder.toString(), null);
            // If the re-read finds nothing, affectedRows is still returned, but no notification,
            // broadcast or backup signal is sent.
            if (placeInfoList != null && placeInfoList.size() > 0) {
                newPlaceInfo = placeInfoList.get(0);

                // The notification count comes from the re-read rows rather than affectedRows, so
                // one matching row notifies its item URI.
                notifyObserver(mContext, uri, placeInfoList.size(), newPlaceInfo.id);

                if (sNeedToSurvey) {
                    sendSurveyLogForUpdate(placeInfoList, oldPlaceInfoList);
                }

                broadcastPlaceChangedIntent(mContext, "update", placeInfoList, oldPlaceInfoList);

                // Backup and Restore
                BackupManager.dataChanged(PACKAGE_NAME_INTELLIGENCE_SERVICE);
            }
        }

        return affectedRows;
    }

    /**
     * Closes the database helper when the framework shuts the provider down.
     */
    @Override
    public void shutdown() {
        super.shutdown();

        if (mDbOpenHelperWrapper != null) {
            mDbOpenHelperWrapper.close();
        }
    }

    /**
     * Treats two nulls as equal and a null paired with a non-null as different, so a field cleared
     * to null counts as changed.
     */
    private static boolean safeEquals(String l, String r) {
        if ((l == null && r == null) || (l != null && l.equals(r))) {
            return true;
        }

        return false;
    }

    /**
     * Sets one bit per PlaceColumnEnum ordinal whose field differs between the re-read and old
     * rows. For example, if only name changed, bits 1 and 14 are set and the result is 2 + 16384 =
     * 16386.
     */
    private static long calculateChangedBitSet(PlaceInfo cur, PlaceInfo old) {

        BitSet bitSet = new BitSet();
        // The MAX bit is always set, so the result is never zero and toLongArray() always has a
        // first element; a receiver can tell "no field changed" (16384) from "no diff computed"
        // (0).
        bitSet.set(PlaceColumnEnum.MAX.ordinal());

        if (cur.type != old.type) {
            bitSet.set(PlaceColumnEnum.TYPE.ordinal());
        }

        if (safeEquals(cur.name, old.name) == false) {
            bitSet.set(PlaceColumnEnum.NAME.ordinal());
        }

        if (cur.category != old.category) {
            bitSet.set(PlaceColumnEnum.CATEGORY.ordinal());
        }

        if (cur.locationType != old.locationType) {
            bitSet.set(PlaceColumnEnum.LOCATION_TYPE.ordinal());
        }

        if (safeEquals(cur.address, old.address) == false) {
            bitSet.set(PlaceColumnEnum.ADDRESS.ordinal());
        }

        if (cur.latitude != old.latitude) {
            bitSet.set(PlaceColumnEnum.LATITUDE.ordinal());
        }

        if (cur.longitude != old.longitude) {
            bitSet.set(PlaceColumnEnum.LONGITUDE.ordinal());
        }

        if (cur.radius != old.radius) {
            bitSet.set(PlaceColumnEnum.RADIUS.ordinal());
        }

        if (safeEquals(cur.wifiName, old.wifiName) == false) {
            bitSet.set(PlaceColumnEnum.WIFI_NAME.ordinal());
        }

        if (safeEquals(cur.wifiBssId, old.wifiBssId) == false) {
            bitSet.set(PlaceColumnEnum.WIFI_BSSID.ordinal());
        }

        if (safeEquals(cur.btName, old.btName) == false) {
            bitSet.set(PlaceColumnEnum.BLUETOOTH_NAME.ordinal());
        }

        if (safeEquals(cur.btMacAddress, old.btMacAddress) == false) {
            bitSet.set(PlaceColumnEnum.BLUETOOTH_MAC_ADDRESS.ordinal());
        }

        if (cur.monitoringStatus != old.monitoringStatus) {
            bitSet.set(PlaceColumnEnum.MONITORING_STATUS.ordinal());
        }

        if (safeEquals(cur.provider, old.provider) == false) {
            bitSet.set(PlaceColumnEnum.PROVIDER.ordinal());
        }

        // All bits fit below 64 while MAX stays under 64, so the first long holds the whole set.
        return bitSet.toLongArray()[0];
    }

    /**
     * Sorts rows into user-defined, app-provided and system-predicted lists of Bundles and sends
     * one intent per non-empty list, with the operation name and the list as "data". User and app
     * intents go to every receiver holding the read permission; system-predicted intents go only
     * to consented packages. All three are also sent through LocalBroadcastManager within this
     * process.
     */
    private static void broadcastPlaceChangedIntent(Context context, String operation, List<PlaceInfo> placeInfoList, SparseArray<PlaceInfo> oldPlaceInfoList) {

        if (placeInfoList.size() > 0) {
            ArrayList<Bundle> bundleList_user = new ArrayList<>();
            ArrayList<Bundle> bundleList_system = new ArrayList<>();
            ArrayList<Bundle> bundleList_app = new ArrayList<>();
            Bundle bundle = null;

            for (PlaceInfo placeInfo: placeInfoList
                    ) {
                // The Bundle is added to its list before it is filled; the list holds the same
                // reference, so the puts below still reach the receiver.
                switch (placeInfo.type){
                    case PlaceContract.Place.TYPE_USER_DEFINED:
                         bundle = new Bundle();
                        bundleList_user.add(bundle);
                        Log.d(TAG, "type : " + "user_defined");
                        break;

                    case PlaceContract.Place.TYPE_APP_PROVIDED:
                         bundle = new Bundle();
                        bundleList_app.add(bundle);
                        Log.d(TAG, "type : " + "app_provided");
                        break;

                    case PlaceContract.Place.TYPE_SYSTEM_PREDICTED:
                         bundle = new Bundle();
                        bundleList_system.add(bundle);
                        Log.d(TAG, "type : " + "system_predicted");
                        break;

                    // Rows of any other type get no bundle and are left out of every broadcast.
                    default:
                        Log.d(TAG, "Skipping unknown type: " + placeInfo.type);
                        continue;
                }

                long changedBitSet = 0;

                // Only update passes old rows. Insert and delete bundles therefore have no
                // CHANGED_BIT_SET, OLD_LOCATION_TYPE or location_type, while update bundles carry
                // a bit set of 0 when the old row is missing.
                if (oldPlaceInfoList != null) {
                    PlaceInfo oldPlaceInfo = oldPlaceInfoList.get(placeInfo.id);
                    if (oldPlaceInfo != null) {
                        changedBitSet = calculateChangedBitSet(placeInfo, oldPlaceInfo);
                        bundle.putInt(OLD_LOCATION_TYPE, oldPlaceInfo.locationType);
                    } else {
                        Log.d(TAG, "oldPlaceInfo is null!");
                    }

                    bundle.putLong(CHANGED_BIT_SET, changedBitSet);
                    bundle.putInt("location_type", placeInfo.locationType);
                }

                bundle.putInt("_id", placeInfo.id);
                bundle.putString("name", placeInfo.name);
                bundle.putInt("category", placeInfo.category);
                Log.d(TAG, "putExtra : operation=" + operation + ", _id=" + placeInfo.id + ", changedBitSet=" + changedBitSet);
            }

                if (bundleList_user.size() > 0) {
                    Intent i_user = new Intent();
                    i_user.setAction("com.samsung.android.internal.intelligence.useranalysis.action.USER_DEFINED_PLACE_CHANGED");
                    i_user.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    i_user.putExtra("operation", operation);
                    i_user.putParcelableArrayListExtra("data", bundleList_user);
                    context.sendBroadcast(i_user, PERMISSION_READ_PLACE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i_user);
                    Log.d(TAG, "sendBroadcast : i_user");
                }

                if (bundleList_system.size() > 0) {
                    Intent i_system = new Intent();
                    i_system.setAction("com.samsung.android.internal.intelligence.useranalysis.action.SYSTEM_PREDICTED_PLACE_CHANGED");
                    i_system.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    i_system.putExtra("operation", operation);
                    i_system.putParcelableArrayListExtra("data", bundleList_system);
                    // System-predicted changes are sent one package at a time to the packages
                    // consented to PLACE_PREDICTION, not to every holder of the permission.
                    sendPrivacyGuardedUnicast(context, i_system, PERMISSION_READ_PLACE, PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i_system);
                    Log.d(TAG, "sendBroadcast : i_system");
                }

                if (bundleList_app.size() > 0) {
                    Intent i_app = new Intent();
                    i_app.setAction("com.samsung.android.internal.intelligence.useranalysis.action.APP_PROVIDED_PLACE_CHANGED");
                    i_app.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    i_app.putExtra("operation", operation);
                    i_app.putParcelableArrayListExtra("data", bundleList_app);
                    context.sendBroadcast(i_app, PERMISSION_READ_PLACE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i_app);
                    Log.d(TAG, "sendBroadcast : i_app");
                }
            }
    }

    /**
     * For each re-read row with an old counterpart, sends "ADMP" for each location bit that became
     * set and "RMMP" for each bit that became cleared. For example, old type 1 and new type 6 send
     * ADMP WIFI, ADMP BT and RMMP GPS.
     */
    private void sendSurveyLogForUpdate(List<PlaceInfo> cur, SparseArray<PlaceInfo> old) {
        for(PlaceInfo curPlaceInfo: cur) {
            PlaceInfo oldPlaceInfo = old.get(curPlaceInfo.id);
            if (oldPlaceInfo != null) {
                int oldLocationType = oldPlaceInfo.locationType;
                int curLocationType = curPlaceInfo.locationType;

                // Need to check Register
                String name = "Others";
                if (curPlaceInfo.id < PlaceDbHelper.getDefaultPlaceCount()) {
                    name = curPlaceInfo.name;
                }

                    // Each block fires only on a 0-to-1 transition of one bit; bits that stay set
                    // or stay clear log nothing.
                    if ((oldLocationType & 1) == 0) {
                        if ((curLocationType & 1) > 0) {
                            sendSurveyBroadcast(mContext, "ADMP", name, "GPS");
                        }
                    }

                    if ((oldLocationType & 2) == 0) {
                        if ((curLocationType & 2) > 0) {
                            sendSurveyBroadcast(mContext, "ADMP", name, "WIFI");
                        }
                    }

                    if ((oldLocationType & 4) == 0) {
                        if ((curLocationType & 4) > 0) {
                            sendSurveyBroadcast(mContext, "ADMP", name, "BT");
                        }
                    }

                // Need to check Unregister
                    if ((oldLocationType & 1) > 0) {
                        if ((curLocationType & 1) == 0) {
                            sendSurveyBroadcast(mContext, "RMMP", name, "GPS");
                        }
                    }

                    if ((oldLocationType & 2) > 0) {
                        if ((curLocationType & 2) == 0) {
                            sendSurveyBroadcast(mContext, "RMMP", name, "WIFI");
                        }
                    }

                    if ((oldLocationType & 4) > 0) {
                        if ((curLocationType & 4) == 0) {
                            sendSurveyBroadcast(mContext, "RMMP", name, "BT");
                        }
                    }
            }
        }
    }

    /**
     * A caller without PLACE_PREDICTION consent has "type!=3" added to the query; an empty
     * selection is treated like null, so "" becomes just "type!=3". Consented callers get their
     * selection unchanged.
     */
    private String getPrivacyGuardedFilter(String selection){

        PrivacyManager privacyManager = PrivacyManager.getsInstance(mContext);
        boolean consented = privacyManager.isUserConsented(getCallingPackageInternal(), PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION);

        if(!consented){
            StringBuilder builder = new StringBuilder();

            if(selection != null && !selection.isEmpty()) {
                builder.append("(").append(selection).append(") AND ");
            }
            builder.append("type").append("!=").append(3);

            selection = builder.toString();
        }

        return selection;
    }

    /**
     * The same Intent is reused, and its target package is set before each send, so each consented
     * package receives its own copy guarded by the permission. Nothing is sent when
     * getConsentedPackages returns null.
     */
    private static void sendPrivacyGuardedUnicast(Context context, Intent intent, String permission, PlaceContract.PrivacyManager.PrivacyItem privacyItem){
        PrivacyManager privacyManager = PrivacyManager.getsInstance(context);
        String packages[] = privacyManager.getConsentedPackages(privacyItem);

        if(packages != null){
            for(String pkgName : packages){
                intent.setPackage(pkgName);
                context.sendBroadcast(intent, permission);

                Log.d(TAG, "Privacy-guarded event is sent to (" + pkgName + ")");
            }
        }
    }

    /**
     * Writes the place rows first, then the detector and predictor state when those features are
     * supported, and finally the shared dump log.
     */
    @Override
    public void dump(FileDescriptor fd, @NonNull PrintWriter writer, String[] args) {
        dumpPlaces(writer);

        writer.println();
        if(FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_DETECTION)){
            PlaceDetector.dump(mContext, writer);
        } else {
            writer.printf("place detection is not supported");
        }

        writer.println();
        if(FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)) {
            PlacePredictor.getInstance(mContext).dump(writer);
        } else {
            writer.printf("place prediction is not supported");
        }

        writer.println();
        DumpLog.dump(mContext, writer);
    }

    /**
     * Lists every row, including type 3, in COLUMNS order, but prints only short prefixes of
     * address, Wi-Fi and Bluetooth fields and leaves out name, latitude and longitude.
     */
    private void dumpPlaces(PrintWriter writer) {
        writer.println("[P]");

        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbOpenHelperWrapper.getReadableDb();
            cursor = db.query(
                    "place",
                    PlaceInfo.COLUMNS,
                    null, null,
                    null, null, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.d(TAG, "delete - query() SQLiteException!!!");
        }

        if(cursor == null) {
            writer.println("null");

        } else {
            while (cursor.moveToNext()) {
                PlaceInfo p = new PlaceInfo(cursor);
                // The columns printed are id, type, category, location type, 4 address characters,
                // radius, 2 Wi-Fi name characters, 5 BSSID characters, 2 Bluetooth name
                // characters, 5 MAC characters, monitoring status and provider.
                writer.printf("%d, %d, %d, %d, %s, %d, %s, %s, %s, %s, %d, %s%n",
                        p.id, p.type, p.category, p.locationType,
                        getSafeSubstring(p.address, 4),
                        p.radius,
                        getSafeSubstring(p.wifiName, 2),
                        getSafeSubstring(p.wifiBssId, 5),
                        getSafeSubstring(p.btName, 2),
                        getSafeSubstring(p.btMacAddress, 5),
                        p.monitoringStatus,
                        p.provider == null ? "(null)" : p.provider
                );
            }
            cursor.close();
        }
    }

    /**
     * Returns at most count leading characters: "abcdef" with 4 gives "abcd", "abc" with 4 gives
     * "abc", and null gives "(null)".
     */
    private static String getSafeSubstring(String in, int count){
        return in == null ? "(null)" : in.substring(0, in.length() < count ? in.length() : count);
    }

    /**
     * ORs the requested consent bits into the caller's current code and reports success or failure
     * under "result". A negative current code returns failure without looking at the arguments.
     */
    private Bundle setUserConsent(PrivacyManager privacyManager, String callingPackage, String arg, Bundle extras){

        int result = PlaceContract.ERROR_CODE_FAILURE;
        int curConsentCode = privacyManager.getUserConsent(callingPackage);
        if(curConsentCode < 0) {
            result = PlaceContract.ERROR_CODE_FAILURE;

        } else {
            int consentCodeToAdd = 0;
            if(arg != null) {
                // A numeric arg is taken as a raw consent code and is not range-checked; a
                // non-numeric arg throws NumberFormatException. Extras are read only when arg is
                // null.
                consentCodeToAdd = Integer.parseInt(arg);

            } else if (extras != null) {
                ArrayList<Integer> privacyItemList = extras.getIntegerArrayList("privacy_items");
                if (privacyItemList != null && !privacyItemList.isEmpty()) {
                    consentCodeToAdd = toConsentCode(privacyItemList);
                } else {
                    throw new IllegalArgumentException("no required key value");
                }

            } else {
                throw new IllegalArgumentException("no argument");
            }

            // OR-ing only adds bits, so consent that was already granted is kept; for example,
            // current 1 with 2 added stores 3.
            boolean success = privacyManager.setUserConsent(callingPackage, curConsentCode | consentCodeToAdd);
            if(success) {
                result = PlaceContract.ERROR_CODE_SUCCESS;
            } else {
                result = PlaceContract.ERROR_CODE_FAILURE;
            }
        }

        Bundle ret = new Bundle();
        ret.putInt("result", result);
        return ret;
    }

    /**
     * Clears the consent bits named in extras' "privacy_items" list from the caller's code, for
     * example current 3 minus item code 1 stores 2. Unlike setUserConsent, there is no raw-code
     * argument form.
     */
    private Bundle unsetUserConsent(PrivacyManager privacyManager, String callingPackage, Bundle extras){

        int result = PlaceContract.ERROR_CODE_FAILURE;
        int curConsentCode = privacyManager.getUserConsent(callingPackage);
        if(curConsentCode < 0) {
            result = PlaceContract.ERROR_CODE_FAILURE;

        } else {
            int consentCodeToRemove;
            if(extras != null) {
                ArrayList<Integer> privacyItemList = extras.getIntegerArrayList("privacy_items");
                if (privacyItemList != null && !privacyItemList.isEmpty()) {
                    consentCodeToRemove = toConsentCode(privacyItemList);
                } else {
                    throw new IllegalArgumentException("no required key value");
                }

            } else {
                throw new IllegalArgumentException("null extras");
            }

            boolean success = privacyManager.setUserConsent(callingPackage, curConsentCode & ~consentCodeToRemove);
            if(!success) {
                result = PlaceContract.ERROR_CODE_FAILURE;

            } else {
                result = PlaceContract.ERROR_CODE_SUCCESS;
                // When the one-argument consent check for PLACE_PREDICTION returns false after the
                // removal, stored prediction data is cleared.
                if(!privacyManager.isUserConsented(PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION)){
                    Context ctx = getContext();
                    final Context context = ctx != null ? ctx.getApplicationContext() : null;
                    if(context != null){
                        // Clearing is posted to the main looper with the application context, so
                        // this binder call returns without waiting for it.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                PlacePredictor.clearAllData(context);
                            }
                        });
                    }
                }
            }
        }

        Bundle ret = new Bundle();
        ret.putInt("result", result);
        return ret;
    }

    /**
     * Throws on the first item outside the valid range, so nothing is applied if any item is bad;
     * the valid items' codes are OR-ed together, and duplicates add nothing.
     */
    private int toConsentCode(ArrayList<Integer> privayItemList){

        int consentCode = 0;

        for(int item : privayItemList){
            if(!checkPrivacyItemValueRange(item)){
                throw new IllegalArgumentException();
            }
            consentCode |= PrivacyManager.toConsentCodeFromPrivacyItemValue(item);
        }

        return consentCode;
    }

    /**
     * Accepts values from PLACE_PREDICTION's value through PLACE_DETECTION's value, inclusive.
     */
    private boolean checkPrivacyItemValueRange(int item){
        return (item >= PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION.getValue()
                && item <= PlaceContract.PrivacyManager.PrivacyItem.PLACE_DETECTION.getValue());
    }

    /**
     * Requires a numeric arg within the privacy item range that maps to a PrivacyItem, and returns
     * whether the caller consented to that item under "result".
     */
    private Bundle isPrivacyConsentAcquired(PrivacyManager privacyManager, String callingPackage, String arg) {

        if(arg == null){
            throw new IllegalArgumentException();

        } else {

            int privacyItemAsInt = Integer.parseInt(arg);
            if(!checkPrivacyItemValueRange(privacyItemAsInt)){
                throw new IllegalArgumentException();
            }

            // Even within the numeric range, a value with no matching PrivacyItem is rejected by
            // the null check below.
            PlaceContract.PrivacyManager.PrivacyItem privacyItem = PlaceContract.PrivacyManager.PrivacyItem.valueOf(privacyItemAsInt);
            if(privacyItem == null) {
                throw new IllegalArgumentException();
            }

            Bundle ret = new Bundle();
            ret.putBoolean("result", privacyManager.isUserConsented(callingPackage, privacyItem));
            return ret;
        }
    }

    /**
     * Requires the prediction feature and the caller's ACCESS_FINE_LOCATION grant before
     * registering the categories with the predictor under the calling package.
     */
    private void addPlaceCategoriesToPredict(String callingPackage, Bundle bundle) {
        if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)){
            throw new UnsupportedOperationException("Place prediction is not supported");
        }

        PackageManager pm = mContext.getPackageManager();
        if(pm != null){
            if(pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", callingPackage) != PackageManager.PERMISSION_GRANTED){
                throw new SecurityException(
                        "package(" + callingPackage + ") has not been granted to '" + "android.permission.ACCESS_FINE_LOCATION" + "'");
            }
        } else {
            // Without a PackageManager the location check is skipped and the categories are still
            // added.
            Log.e(TAG, "null package manager");
        }

        int[] categories = getPlaceCategories(bundle);
        PlacePredictor.getInstance(mContext).addPlaceCategories(callingPackage, categories);
    }

    /**
     * Unlike adding, removing needs no location permission; the categories are still
     * range-checked.
     */
    private void removePlaceCategoriesToPredict(String callingPackage, Bundle bundle) {
        if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)){
            throw new UnsupportedOperationException("place prediction is not supported");
        }

        int[] categories = getPlaceCategories(bundle);
        PlacePredictor.getInstance(mContext).removePlaceCategories(callingPackage, categories);
    }

    /**
     * Converts the non-empty "place_categories" list to an int array, checking each value's range;
     * a null bundle or a missing or empty list throws IllegalArgumentException.
     */
    private int[] getPlaceCategories(Bundle bundle) {
        int[] categories = null;
        if (bundle != null) {
            ArrayList<Integer> categoryList = bundle.getIntegerArrayList("place_categories");
            if (categoryList != null && categoryList.size() != 0 ) {
                categories = new int[categoryList.size()];
                for (int index=0; index<categoryList.size(); index++) {
                    categories[index] = categoryList.get(index);
                    checkCategoryRange(categories[index]);
                }
            } else {
                throw new IllegalArgumentException("no required key");
            }
        } else {
            throw new IllegalArgumentException("null extras");
        }
        return categories;
    }

    /**
     * Valid categories run from 0 to MAX_CATEGORY - 1.
     */
    private void checkCategoryRange(int category){
        if(category < 0 || category >= PlaceContract.Place.MAX_CATEGORY){
            throw new IllegalArgumentException("invalid place category: " + category);
        }
    }

    /**
     * Records whether the prediction for one category was correct; the bundle must be non-null.
     */
    private void userFeedback(Bundle bundle) {
        if(bundle != null){
            // Bundle.getInt returns 0 when the key is missing, so a bundle without
            // "place_category" applies to category 0, and a missing "correct_place" reads as
            // false.
            int category = bundle.getInt("place_category");
            checkCategoryRange(category);
            boolean result = bundle.getBoolean("correct_place");
            PlacePredictor.setUserFeedback(mContext, category, result);

        } else {
            throw new IllegalArgumentException("no argument");
        }
    }

    /**
     * Same bundle rules as userFeedback: a missing category key means category 0.
     */
    private void clearUserFeedback(Bundle bundle) {
        if(bundle != null){
            int category = bundle.getInt("place_category");
            checkCategoryRange(category);
            PlacePredictor.clearUserFeedback(mContext, category);

        } else {
            throw new IllegalArgumentException("no argument");
        }
    }

    /**
     * Available only on eng builds and requires a non-empty path; the build check comes first, so
     * other builds always throw UnsupportedOperationException, whatever the arg.
     */
    private void importPredictionDb(String arg) {
        if(!sIsEngeenerBinary){
            throw new UnsupportedOperationException("import operation is not supported on this binary type");
        }

        if(arg != null && !arg.isEmpty()){
            if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)){
                throw new UnsupportedOperationException("place prediction is not supported");
            }

            PlacePredictor.getInstance(mContext).importPredictionDb(arg);
        } else {
            throw new IllegalArgumentException("no path");
        }
    }

    /**
     * Same gates as importPredictionDb, in the same order, before the predictor writes its
     * database to the given path.
     */
    private void exportPredictionDb(String arg) {
        if(!sIsEngeenerBinary){
            throw new UnsupportedOperationException("export operation is not supported on this binary type");
        }
        if(arg != null && !arg.isEmpty()){
            if (!FeatureManager.isSupportedFeature(FeatureManager.FEATURE_PLACE_PREDICTION)){
                throw new UnsupportedOperationException("place prediction is not supported");
            }

            PlacePredictor.getInstance(mContext).exportPredictionDb(arg);
        } else {
            throw new IllegalArgumentException("no path");
        }
    }

    /**
     * Test hook that opens the writable database directly, bypassing the provider's filters and
     * lock.
     */
    SQLiteDatabase getSQLiteDatabaseForTest() {
        return mDbOpenHelperWrapper.getWritableDb();
    }

    /**
     * Setting null restores the real Binder calling package.
     */
    void setCallingPackageForTest(String packageName){
        mCallingPackageForTest = packageName;
    }

    /**
     * Every caller check in this class goes through here, so the test override applies to
     * permissions, consent, provider stamping and filtering alike.
     */
    private String getCallingPackageInternal(){
        return mCallingPackageForTest != null ? mCallingPackageForTest : getCallingPackage();
    }
}
