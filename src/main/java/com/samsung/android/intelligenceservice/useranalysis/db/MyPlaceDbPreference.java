/*
 * Stores and reads boolean flags, such as the restore status key it declares, in a private
 * shared-preferences file. Writes use apply, so they reach disk asynchronously, but a read in the
 * same process right after a put already sees the new value.
 */
package com.samsung.android.intelligenceservice.useranalysis.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MyPlaceDbPreference {

    public static final String PREF_NAME = "myplace_pref";
    public static final String PREF_RESTORE_STATUS = "restore_status";

    private static final String TAG = "UserAnalysis";
    private final SharedPreferences pref;

    public MyPlaceDbPreference(Context context) {
        Log.d(TAG, "Constructor Preference");
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, boolean value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getValue(String key, boolean defaultValue) {
        return pref.getBoolean(key, defaultValue);
    }
}
