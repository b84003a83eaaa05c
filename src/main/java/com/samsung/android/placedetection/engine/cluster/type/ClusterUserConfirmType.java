/*
 * Two-value user confirmation enum with helpers for the number of constants and a validity check
 * that returns false on null instead of throwing.
 */
package com.samsung.android.placedetection.engine.cluster.type;

enum ClusterUserConfirmType {
    RIGHT,
    WRONG;

    public static int length() {
        return ClusterUserConfirmType.values().length;
    }

    public static boolean isValied(ClusterUserConfirmType confirmType) {
        try {
            ClusterUserConfirmType.valueOf(confirmType.toString());
            return true;
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }
}
