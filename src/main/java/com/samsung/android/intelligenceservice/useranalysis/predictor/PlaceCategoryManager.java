/*
 * Keeps, per package, the set of place categories it has enabled in the enabled_place_category
 * table, and answers queries over that set. Each database method opens a fresh PredictorDbHelper
 * and closes the database before returning, so no connection is held between calls and the only
 * state is the Context. Additions and removals are keyed by package, while getEnabledState and
 * isCategoryEnabled count a category as enabled if any package has it.
 */
package com.samsung.android.intelligenceservice.useranalysis.predictor;

import static com.samsung.android.intelligenceservice.useranalysis.predictor.PredictorDbHelper.KEY_PACKAGE_ID;
import static com.samsung.android.intelligenceservice.useranalysis.predictor.PredictorDbHelper.KEY_PLACE_CATEGORY;
import static com.samsung.android.intelligenceservice.useranalysis.predictor.PredictorDbHelper.TABLE_ENABLED_PLACE_CATEGORY;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.PrintWriter;

class PlaceCategoryManager {
    private static final String TAG = "UserAnalysis.Predictor";

    private final Context mContext;

    public PlaceCategoryManager(Context context) {
        mContext = context;
    }

    /**
     * Inserts one row per category, reusing the same ContentValues with only the category changed.
     * A pair already stored is skipped rather than failing, so calling this twice with {1, 2}
     * still leaves two rows.
     */
    public void addPlaceCategories(final String packageId, final int[] placeCategories) {
        SQLiteDatabase db = new PredictorDbHelper(mContext).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_PACKAGE_ID, packageId);
        for (int category: placeCategories) {
            contentValues.put(KEY_PLACE_CATEGORY, category);
            db.insertWithOnConflict(TABLE_ENABLED_PLACE_CATEGORY, null, contentValues,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.close();
    }

    /**
     * Deletes the given categories for one package in a single statement. The array must hold at
     * least one element, because the last element is appended after the loop.
     */
    public void removePlaceCategories(final String packageId, final int[] placeCategories) {
        StringBuilder clause = new StringBuilder();
        clause.append(KEY_PACKAGE_ID).append("=?")
                .append(" AND ").append(KEY_PLACE_CATEGORY).append(" IN (");
        int i;
        // The loop stops one short so that, for {0, 3}, the clause ends as "IN (0, 3)" with no
        // trailing comma. The integers are written into the SQL; only the package id is bound.
        for (i = 0; i < placeCategories.length - 1; i++) {
            clause.append(placeCategories[i]).append(", ");
        }
        clause.append(placeCategories[i]).append(")");
        SQLiteDatabase db = new PredictorDbHelper(mContext).getWritableDatabase();
        db.delete(TABLE_ENABLED_PLACE_CATEGORY, clause.toString(), new String[] {packageId});
        db.close();
    }

    /**
     * Returns a four-slot flag array indexed by category, true where any package has that category
     * enabled. For stored categories 0 and 2 it yields {true, false, true, false}.
     */
    public boolean[] getEnabledState() {
        boolean[] isEnableTable = new boolean[4];
        for (int i = 0; i < isEnableTable.length; i++) {
            isEnableTable[i] = false;
        }
        String[] columns = {KEY_PLACE_CATEGORY};
        SQLiteDatabase db = new PredictorDbHelper(mContext).getReadableDatabase();
        // The distinct query returns each category once, even when several packages enable it.
        Cursor cursor = db.query(true, TABLE_ENABLED_PLACE_CATEGORY, columns, null, null,
                null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int category = cursor.getInt(0);
                // Values outside 0..3 would index past the array, so they are only logged.
                if (category >= 0 && category < isEnableTable.length) {
                    isEnableTable[category] = true;
                } else {
                    Log.d(TAG, "invalid place category: " + category);
                }
            }
            cursor.close();
        } else {
            Log.d(TAG, "It failed to get enabled category. cursor is null");
        }
        db.close();
        return isEnableTable;
    }

    /**
     * Counts rows for the category across all packages, so one enabling package is enough to
     * return true. A null cursor or a zero count gives false.
     */
    public boolean isCategoryEnabled(int category) {
        final String queryCommand = "SELECT COUNT(*)" + " FROM " + TABLE_ENABLED_PLACE_CATEGORY
                + " WHERE " + KEY_PLACE_CATEGORY+"=?";
        SQLiteDatabase db = new PredictorDbHelper(mContext).getReadableDatabase();
        Cursor cursor = db.rawQuery(queryCommand, new String[] {Integer.toString(category)});
        boolean result = false;
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                result = true;
            } else {
                result = false;
            }
            cursor.close();
        }
        db.close();
        return result;
    }

    /**
     * Lists each distinct package id that has at least one enabled category, with the array sized
     * from the cursor count. Returns null only when the query yields no cursor.
     */
    @Nullable
    public String[] getAllPackageIdsEnablingCategory() {
        SQLiteDatabase db = new PredictorDbHelper(mContext).getReadableDatabase();
        Cursor cursor = db.query(true, TABLE_ENABLED_PLACE_CATEGORY, new String[] {KEY_PACKAGE_ID},
                null, null, null, null, null, null);
        String[] packageIds = null;
        if (cursor != null) {
            packageIds = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                packageIds[i++] = cursor.getString(0);
            }
            cursor.close();
        }
        db.close();
        return packageIds;
    }

    /**
     * Writes one "package category" line per stored row, for diagnostics.
     */
    void dump(PrintWriter writer) {
        writer.println("enabled category:");
        String[] columns = {KEY_PACKAGE_ID, KEY_PLACE_CATEGORY};
        SQLiteDatabase db = new PredictorDbHelper(mContext).getReadableDatabase();
        Cursor cursor = db.query(true, TABLE_ENABLED_PLACE_CATEGORY, columns, null, null,
                null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                writer.printf("%s %d%n", cursor.getString(0), cursor.getInt(1));
            }
            cursor.close();
        } else {
            writer.println("It failed to get enabled category. cursor is null");
        }
        db.close();
    }
}
