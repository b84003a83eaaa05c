/*
 * Migrates rows from the old place provider into the current place provider through the content
 * resolver, walking one query row by row. Rows whose id is below the configured default place
 * count are merged into the seeded default rows by update. Other rows are added by insert. Only an
 * insert failure prevents the final delete of the old data, and the method returns false only when
 * the old provider yields no cursor.
 */
package com.samsung.android.intelligenceservice.useranalysis.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;

/*
 * Copies the place data of the old MyPlace provider into the new place db,
 * then deletes the old place data unless a place failed to be copied.
 * */
public class RestoreMyPlaceDb {
    private static final String TAG = "UserAnalysis.restore";

    // Content uri of old MyPlace data
    private final Uri oldPlaceUri = Uri.parse("content://com.samsung.android.internal.intelligence.useranalysis.old/place");
    private final Uri placeUri = PlaceContract.Place.CONTENT_URI;

    protected Context mContext;

    public RestoreMyPlaceDb(Context context) {
        mContext = context;
    }

    public boolean restore() {
        // Stays true whenever the old provider answered, even if some rows failed to copy.
        boolean ret = true;

        Cursor c = mContext.getContentResolver().query(oldPlaceUri, null, null, null, null);

        if (c == null) {
            Log.d(TAG, "MyPlaceProvider does not exist.");
            ret = false;
        } else {
            int cnt = c.getCount();
            Log.d(TAG, "cursor : cnt = " + cnt);
            Uri uri;
            boolean isInsertFailed = false;

            // This is the same cached count that decided how many default rows PlaceDbHelper
            // seeded, so ids below it map onto existing rows.
            final int defaultPlaceCount = PlaceDbHelper.getDefaultPlaceCount();

            // traversal all old data and save to new MyPlace db
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndex("type"));

                // only places of type 1 are restored
                if (type == 1) {
                    int locationType =
                            c.getInt(c.getColumnIndex("location_type"));
                    int id = c.getInt(c.getColumnIndex("_id"));

                    // skip default places whose location type is 0
                    if (locationType == 0 && id < defaultPlaceCount) {
                        continue;
                    }

                    // _id and timestamp_utc are not copied: defaults keep their id through the
                    // update's selection, and inserted rows leave the id to the new provider.
                    ContentValues cv = new ContentValues();

                    cv.put("location_type", locationType);

                    cv.put("type", 1);

                    String name = c.getString(c.getColumnIndex("name"));
                    cv.put("name", name);

                    int category =
                            c.getInt(c.getColumnIndex("category"));
                    cv.put("category", category);

                    String address =
                            c.getString(c.getColumnIndex("address"));
                    cv.put("address", address);

                    double latitude =
                            c.getDouble(c.getColumnIndex("latitude"));
                    cv.put("latitude", latitude);

                    double longitude = c.getDouble(c.getColumnIndex("longitude"));
                    cv.put("longitude", longitude);

                    int radius = c.getInt(c.getColumnIndex("radius"));
                    cv.put("radius", radius);

                    String wifiName = c.getString(c.getColumnIndex("wifi_name"));
                    cv.put("wifi_name", wifiName);

                    String wifiId = c.getString(c.getColumnIndex("wifi_bssid"));
                    cv.put("wifi_bssid", wifiId);

                    String bluetoothName = c.getString(c.getColumnIndex("bluetooth_name"));
                    cv.put("bluetooth_name", bluetoothName);

                    String bluetoothId = c.getString(c.getColumnIndex("bluetooth_mac_address"));
                    cv.put("bluetooth_mac_address", bluetoothId);

                    int monitoringStatus = c.getInt(c.getColumnIndex("monitoring_status"));
                    cv.put("monitoring_status", monitoringStatus);

                    String provider = c.getString(c.getColumnIndex("provider"));
                    cv.put("provider", provider);

                    byte[] extra = c.getBlob(c.getColumnIndex("extra_data"));
                    cv.put("extra_data", extra);

                    // With a count of 3, an old row with _id 1 and location_type 2 overwrites the
                    // seeded row with _id 1. A row with _id 1 and location_type 0 was already
                    // skipped above, and a row with _id 7 is inserted as a new row.
                    if (id < defaultPlaceCount) {
                        // for default my place
                        int updatedNum = mContext.getContentResolver().update(placeUri, cv, "_id=?", new String[]{String.valueOf(id)});
                        // An update count of 0, for example when the seeded row no longer exists,
                        // is only logged and does not set isInsertFailed.
                        Log.d(TAG, "update num : " + updatedNum);
                    } else {
                        uri = mContext.getContentResolver().insert(placeUri, cv);    //add data

                        if (uri != null) {
                            Log.d(TAG, "insert Uri : " + uri.toString());
                        } else {
                            Log.e(TAG, "insert Uri : null");
                            // Flags the run so the old data is kept; the loop still goes on with
                            // the remaining rows.
                            isInsertFailed = true;
                        }
                    }
                }
            }

            c.close();

            //delete old data, kept when a place could not be copied
            int result = isInsertFailed ? 0 : mContext.getContentResolver().delete(oldPlaceUri, null, null);

            Log.d(TAG, "delete old place data: " + result);
        }

        return ret;
    }
}
