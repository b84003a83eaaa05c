/*
 * Checks at class load which optional platform classes exist and records each answer in a flag
 * array indexed by feature id, which isSupportedFeature reads.
 */
package com.samsung.android.intelligenceservice.useranalysis.util;

import java.util.Arrays;

public class FeatureManager {
    public static final short FEATURE_SECURE_DB = 0;
    public static final short FEATURE_PLACE_DETECTION = 1;
    public static final short FEATURE_PLACE_PREDICTION = 1;

    private static final short MAX_FEATURE = 2;

    private static boolean[] sFeatureList = null;

    static {
        // Every flag starts false, and then each slot is filled from a class-presence check.
        sFeatureList = new boolean[MAX_FEATURE];
        Arrays.fill(sFeatureList, false);

        sFeatureList[FEATURE_SECURE_DB] = supportSecureDatabase();

        sFeatureList[FEATURE_PLACE_DETECTION] = supportSensorHub();
        sFeatureList[FEATURE_PLACE_DETECTION] = supportSamsungLocation();
    }

    /**
     * Class.forName with initialize set to false and a null loader only looks the class up through
     * the bootstrap loader, without running its static code. A missing class gives false.
     */
    private static boolean supportSecureDatabase() {
        boolean result = false;
        try {
            Class.forName("android.database.sqlite.SQLiteSecureOpenHelper", false, null);
            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    private static boolean supportSamsungLocation() {
        boolean result = false;
        try {
            Class.forName("com.samsung.location.SLocationParameter", false, null);
            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    private static boolean supportSensorHub() {
        boolean result = false;
        try {
            Class.forName("android.hardware.scontext.SContextManager", false, null);
            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Ids outside 0 to MAX_FEATURE-1 return false instead of indexing out of bounds; for example,
     * 2 fails the upper check.
     */
    public static synchronized boolean isSupportedFeature(short feature) {
        return (feature >= 0) && (feature < MAX_FEATURE) && (sFeatureList[feature]);
    }
}
