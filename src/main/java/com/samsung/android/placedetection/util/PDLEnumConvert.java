/*
 * Translates between the library's enum types. Detection types map to the preference key for their
 * flag and for their low-power flag, collection types map to their collection keys, and detection
 * types convert to and from cluster place types. The shared instance holds no state, so every
 * method is a plain lookup. Unmapped values fall back to PreferenceValue.UNKNOWN,
 * DetectionType.UNKNOWN or null, depending on the method.
 */
package com.samsung.android.placedetection.util;

import com.samsung.android.placedetection.connection.database.SharedData.PreferenceValue;
import com.samsung.android.placedetection.detection.module.DetectionType;
import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;
import com.samsung.android.placedetection.main.PlaceDetectionEnum.CollectionDataType;

public class PDLEnumConvert {

    private static PDLEnumConvert instance = null;

    public static synchronized PDLEnumConvert getInstance() {
        if (instance == null)
            instance = new PDLEnumConvert();
        return instance;
    }

    /**
     * Only the four place types have keys, and any other value gives UNKNOWN. The argument is not
     * checked for null, and a switch on a null enum throws NullPointerException.
     */
    public PreferenceValue convertType(DetectionType type) {
        PreferenceValue returnValue = PreferenceValue.UNKNOWN;

        switch (type) {
            case PLACE_HOME: {
                returnValue = PreferenceValue.PLACE_HOME;
                break;
            }
            case PLACE_WORK: {
                returnValue = PreferenceValue.PLACE_WORK;
                break;
            }
            case PLACE_OTHER: {
                returnValue = PreferenceValue.PLACE_OTHER_ACTIVITY;
                break;
            }
            case MYCAR: {
                returnValue = PreferenceValue.PLACE_CAR;
                break;
            }
            default:
                break;
        }

        return returnValue;
    }

    /**
     * Uses the same four cases as convertType but returns the low-power keys, so MYCAR gives
     * LOW_POWER_DETECT_CAR and any other value gives UNKNOWN.
     */
    public PreferenceValue convertLowPowerType(DetectionType type) {
        PreferenceValue returnValue = PreferenceValue.UNKNOWN;

        switch (type) {
            case PLACE_HOME: {
                returnValue = PreferenceValue.LOW_POWER_DETECT_HOME;
                break;
            }
            case PLACE_WORK: {
                returnValue = PreferenceValue.LOW_POWER_DETECT_WORK;
                break;
            }
            case PLACE_OTHER: {
                returnValue = PreferenceValue.LOW_POWER_DETECT_OTHER;
                break;
            }
            case MYCAR: {
                returnValue = PreferenceValue.LOW_POWER_DETECT_CAR;
                break;
            }
            default:
                break;
        }

        return returnValue;
    }

    /**
     * Each of the five collection types maps to its own key, and any other constant gives UNKNOWN.
     * A null argument throws NullPointerException at the switch, as in the detection overload.
     */
    public PreferenceValue convertType(CollectionDataType type) {
        PreferenceValue returnValue = PreferenceValue.UNKNOWN;

        switch (type) {
            case GPS: {
                returnValue = PreferenceValue.COLLECTION_GPS;
                break;
            }
            case NETWORK: {
                returnValue = PreferenceValue.COLLECTION_NETWORK;
                break;
            }
            case WIFI: {
                returnValue = PreferenceValue.COLLECTION_WIFI;
                break;
            }
            case BLUETOOTH: {
                returnValue = PreferenceValue.COLLECTION_BLUETOOTH;
                break;
            }
            case SENSOR: {
                returnValue = PreferenceValue.COLLECTION_SENSOR;
                break;
            }
            default:
                break;
        }

        return returnValue;
    }


    /**
     * Null is checked first, so null and any place type other than HOME, WORK or OTHER give
     * DetectionType.UNKNOWN.
     */
    public DetectionType convertDetectionType(ClusterPlaceType placeType) {
        DetectionType detectionType = DetectionType.UNKNOWN;

        if (placeType != null)
            switch (placeType) {
                case HOME:
                    detectionType = DetectionType.PLACE_HOME;
                    break;
                case WORK:
                    detectionType = DetectionType.PLACE_WORK;
                    break;
                case OTHER:
                    detectionType = DetectionType.PLACE_OTHER;
                    break;
                default:
                    break;

            }

        return detectionType;
    }

    /**
     * Reverses convertDetectionType for the three shared places: PLACE_HOME gives HOME, which
     * converts back to PLACE_HOME. Every other value, MYCAR included, returns null instead of an
     * UNKNOWN constant, so callers must handle null.
     */
    public ClusterPlaceType convertPlaceType(DetectionType detectionType) {
        ClusterPlaceType placeType = null;

        if (detectionType != null) {
            switch (detectionType) {
                case PLACE_HOME:
                    placeType = ClusterPlaceType.HOME;
                    break;
                case PLACE_WORK:
                    placeType = ClusterPlaceType.WORK;
                    break;
                case PLACE_OTHER:
                    placeType = ClusterPlaceType.OTHER;
                    break;
                default:
                    break;

            }
        }

        return placeType;
    }

}
