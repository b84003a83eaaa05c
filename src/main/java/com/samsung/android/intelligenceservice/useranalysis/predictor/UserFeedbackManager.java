/*
 * Records places the user marked as wrong for a place category in the wrong_places table, either
 * as a latitude/longitude pair or as a Bluetooth MAC address. getWrongPlaces reads them back,
 * drops entries older than VALID_DURATION, and then deletes the expired rows from the table.
 * PlaceComparer takes that list once at construction and tests detection results against it. It
 * matches Bluetooth addresses for MYCAR detections and distance for all others. Every database
 * access opens and closes its own connection.
 */
package com.samsung.android.intelligenceservice.useranalysis.predictor;

import static com.samsung.android.intelligenceservice.useranalysis.predictor.PredictorDbHelper.KEY_LOCATION_INFO;
import static com.samsung.android.intelligenceservice.useranalysis.predictor.PredictorDbHelper.KEY_LOCATION_TYPE;
import static com.samsung.android.intelligenceservice.useranalysis.predictor.PredictorDbHelper.KEY_PLACE_CATEGORY;
import static com.samsung.android.intelligenceservice.useranalysis.predictor.PredictorDbHelper.KEY_TIMESTAMP;
import static com.samsung.android.intelligenceservice.useranalysis.predictor.PredictorDbHelper.TABLE_WRONG_PLACES;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;

import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;
import com.samsung.android.placedetection.detection.module.DetectionData;
import com.samsung.android.placedetection.detection.module.DetectionType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class UserFeedbackManager {
    private static final String TAG = "UserAnalysis.Predictor";

    /**
     * Reports older than this, measured back from the current time, are ignored and purged by
     * getWrongPlaces.
     */
    static final long VALID_DURATION = 90 * DateUtils.DAY_IN_MILLIS; // 90 days

    /**
     * Holds either a position (from location type 1) or a MAC address (from type 4); the other
     * fields keep their default values.
     */
    public static class WrongPlaceInfo {
        public double latitude;
        public double longitude;
        public String macAddress;
    }

    /**
     * Shared insert for both location types. An SQLite failure is logged and swallowed, so callers
     * cannot tell whether the row was written.
     */
    static void addWrongPlace(Context context, int category, int locationType,
                              String locationInfo, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_PLACE_CATEGORY, category);
        values.put(KEY_LOCATION_TYPE, locationType);
        values.put(KEY_LOCATION_INFO, locationInfo);
        SQLiteDatabase db = new PredictorDbHelper(context).getWritableDatabase();
        try {
            db.insert(TABLE_WRONG_PLACES, null, values);
        } catch (SQLiteException e) {
            Log.d(TAG, "It failed to insert a wrong place.", e);
        }
        db.close();
    }

    public static void addWrongPlaceGeo(Context context, int category, double latitude,
                                        double longitude) {
        // Stored as "lat,lon" text: for example, 37.5 and 127.0 become "37.5,127.0", which
        // getWrongPlaces splits back apart under location type 1.
        String locationInfo = Double.toString(latitude) + "," + Double.toString(longitude);
        addWrongPlace(context, category, 1, locationInfo,
                System.currentTimeMillis());
        Log.d(TAG, "a wrong place is added with lat/lon: category=" + category);
    }

    public static void addWrongPlaceBluetooth(Context context, int category, String macAddress) {
        // The address is stored verbatim under location type 4 and is later compared by exact
        // string equality.
        addWrongPlace(context, category, 4, macAddress,
                System.currentTimeMillis());
        Log.d(TAG, "a wrong place is added: category=" + category + ", macAddress=" + macAddress);
    }

    /**
     * Deletes every report for the category, of both location types, regardless of age.
     */
    public static void removeWrongPlaces(Context context, int category) {
        final String whereClause = KEY_PLACE_CATEGORY + "=?";
        final String[] whereArgs = {Integer.toString(category)};
        SQLiteDatabase db = new PredictorDbHelper(context).getWritableDatabase();
        try {
            int count = db.delete(TABLE_WRONG_PLACES, whereClause, whereArgs);
            Log.d(TAG, "wrong places are removed: category=" + category + ",count=" + count);
        } catch (SQLiteException e) {
            Log.d(TAG, "It failed to delete wrong places: category=" + category, e);
        }
        db.close();
    }

    /**
     * Returns the unexpired reports for the category as WrongPlaceInfo objects, or an immutable
     * empty list if the query fails.
     */
    static List<WrongPlaceInfo> getWrongPlaces(Context context, int category) {
        SQLiteDatabase db = new PredictorDbHelper(context).getReadableDatabase();
        String[] columns = {KEY_LOCATION_TYPE, KEY_LOCATION_INFO, KEY_TIMESTAMP};
        String selection = KEY_PLACE_CATEGORY + "=?";
        String[] selArgs = {Integer.toString(category)};
        List<WrongPlaceInfo> wrongPlaces = Collections.emptyList();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_WRONG_PLACES, columns, selection, selArgs, null, null, null);
        } catch (SQLiteException e) {
            Log.d(TAG, "It failed to get wrong places", e);
        }
        if (cursor == null) {
            db.close();
            return wrongPlaces;
        }
        // Example: with VALID_DURATION at 90 days, a report made 91 days ago has a timestamp below
        // oldestTime and is skipped, while one made 89 days ago is kept.
        final long oldestTime = System.currentTimeMillis() - VALID_DURATION;
        boolean needToDeleteOldData = false;
        if (cursor.getColumnCount() > 0) {
            wrongPlaces = new ArrayList<>();
            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(2);
                // Expired rows are only flagged here; deletion waits until the cursor and database
                // are closed.
                if (timestamp < oldestTime) {
                    needToDeleteOldData = true;
                    continue;
                }
                WrongPlaceInfo wrongPlaceInfo = new WrongPlaceInfo();
                final int locationType = cursor.getInt(0);
                final String locationInfo = cursor.getString(1);
                if (locationInfo == null) {
                    Log.e(TAG, "locationInfo is null");
                    continue;
                }
                switch (locationType) {
                    case 1:
                        // Text with no comma splits into one part and is skipped, instead of
                        // failing on index 1.
                        final String[] latAndLong = locationInfo.split(",");
                        if (latAndLong.length < 2) {
                            Log.e(TAG, "invalid string: " + locationInfo);
                            continue;
                        }
                        wrongPlaceInfo.latitude = Double.parseDouble(latAndLong[0]);
                        wrongPlaceInfo.longitude = Double.parseDouble(latAndLong[1]);
                        break;
                    case 4:
                        wrongPlaceInfo.macAddress = locationInfo;
                        break;
                    // Unknown location types are left out of the result.
                    default:
                        continue;
                }
                wrongPlaces.add(wrongPlaceInfo);
            }
        }
        cursor.close();
        db.close();

        // The purge removes every row older than oldestTime across all categories, not only the
        // one queried.
        if (needToDeleteOldData) {
            removeOldWrongPlaces(context, oldestTime);
        }

        return wrongPlaces;
    }

    /**
     * Deletes reports whose timestamp is below oldestTime, and writes the count to the log and to
     * DumpLog.
     */
    private static void removeOldWrongPlaces(Context context, long oldestTime) {
        String whereClause = KEY_TIMESTAMP + "<?";
        String[] whereArgs = {Long.toString(oldestTime)};
        SQLiteDatabase db = new PredictorDbHelper(context).getWritableDatabase();
        try {
            int count = db.delete(TABLE_WRONG_PLACES, whereClause, whereArgs);
            Log.d(TAG, "old wrong places are removed: " + count);
            DumpLog.put(context, "Predictor", "rm old WP: t=" + oldestTime + ",c=" + count);
        } catch (SQLiteException e) {
            Log.d(TAG, "It failed to delete old wrong places", e);
        }
        db.close();
    }

    /**
     * Matches detection results against one category's reports, fetched once in the constructor.
     * Reports added later are not seen by an existing instance.
     */
    public static class PlaceComparer {
        /**
         * Distance threshold in metres, the unit returned by Location.distanceBetween.
         */
        private static final float PLACE_RADIUS = 500.0F;
        private final List<WrongPlaceInfo> mWrongPlaces;

        public PlaceComparer(Context context, int placeCategory) {
            mWrongPlaces = getWrongPlaces(context, placeCategory);
        }

        public boolean isWrongPlace(DetectionData model) {
            // MYCAR detections are matched only by Bluetooth address. Geo reports have a null
            // macAddress and are skipped.
            if (model.getDetectionType() == DetectionType.MYCAR) {
                for (WrongPlaceInfo info : mWrongPlaces) {
                    if (info.macAddress == null) {
                        continue;
                    }
                    if (info.macAddress.equals(model.getBluetoothAddress())) {
                        return true;
                    }
                }
            } else {
                for (WrongPlaceInfo info : mWrongPlaces) {
                    float[] results = new float[1];
                    try {
                        // results[0] receives the distance in metres. A match under 500 m, such as
                        // 320 m, returns true at once; a failing comparison is logged and the next
                        // report is tried.
                        Location.distanceBetween(info.latitude, info.longitude, model.getLatitude(), model.getLongitude(), results);
                        if (results[0] < PLACE_RADIUS) {
                            return true;
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "isWrongPlace: IllegalArgumentException", e);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Prints every stored report with its timestamp, category, location type and info. A failed
     * query prints the exception and returns after closing the database.
     */
    public static void dump(Context context, PrintWriter writer) {
        writer.println("wrong places:");
        SQLiteDatabase db = new PredictorDbHelper(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] columns = {KEY_TIMESTAMP, KEY_PLACE_CATEGORY, KEY_LOCATION_TYPE,
                    KEY_LOCATION_INFO};
            cursor = db.query(TABLE_WRONG_PLACES, columns, null, null,
                    null, null, null);
        } catch (SQLiteException e) {
            writer.println(e.toString());
            db.close();
            return;
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                writer.printf("t=%d, c=%d, lt=%d, li=%s%n", cursor.getLong(0), cursor.getInt(1),
                        cursor.getInt(2), cursor.getString(3));
            }
            cursor.close();
        }
        db.close();
    }
}
