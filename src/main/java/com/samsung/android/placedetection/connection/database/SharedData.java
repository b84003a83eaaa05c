/*
 * Stores and reads app settings in a private SharedPreferences file named Pref_Foothold, keyed by
 * the name of a PreferenceValue constant. Callers share one instance. The two-argument setter
 * infers the storage type from the value's class and hands off to the typed setter, which writes
 * through an editor and commits. The getter reads back with the same type tag and decodes Base64
 * text into bytes. On bad input it returns a ResultType instead of a value.
 */
package com.samsung.android.placedetection.connection.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.samsung.android.placedetection.main.PlaceDetectionEnum.ResultType;

/**
 * <PRE>
 * sharedData
 *
 * </PRE>
 *
 */
public class SharedData {
    /**
     * preference name
     */
    private static final String PreferenceName = "Pref_Foothold";
    /**
     * Created lazily on the first getInstance call; the synchronized method keeps concurrent first
     * calls from building two instances.
     */
    private static SharedData instance = null;

    /**
     * Provides processing for getInstance.
     *
     * @return singleton instance.
     */
    public static synchronized SharedData getInstance() {
        if (instance == null) {
            instance = new SharedData();
        }

        return instance;
    }

    /**
     * Resolves the key's name back through valueOf. A name matching no constant throws
     * IllegalArgumentException, which becomes RESULT_ERROR_NOT_SUPPORTED. The caller rules out
     * null before calling.
     */
    private ResultType checkKey(final PreferenceValue keyType) {
        ResultType type = ResultType.RESULT_OK;
        try {
            PreferenceValue.valueOf(keyType.toString());
            type = ResultType.RESULT_OK;
        } catch (IllegalArgumentException e) {
            type = ResultType.RESULT_ERROR_NOT_SUPPORTED;
        }

        return type;
    }

    /**
     * Provides processing for setSharedPreference.
     *
     * @param context input value of Context.
     * @param type    input value of PreferenceValue.
     * @param value   input value of Object.
     * @param cls_type input value of ValueClassType.
     * @return ResultType value for result.
     */
    public ResultType setSharedPreference(final Context context, final PreferenceValue type, final Object value, final ValueClassType cls_type) {
        // Stays RESULT_ERROR_INITIALIZE when context or type is null, and nothing is written.
        ResultType result = ResultType.RESULT_ERROR_INITIALIZE;
        if (context != null && type != null) {
            if (checkKey(type) == ResultType.RESULT_OK) {
                SharedPreferences pref = context.getSharedPreferences(SharedData.PreferenceName, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                // The cast must match cls_type: INTEGER with a Long value throws
                // ClassCastException instead of returning an error. UNKNOWN returns NOT_SUPPORTED
                // before any commit.
                switch (cls_type) {
                    case BOOLEAN:
                        edit.putBoolean(type.toString(), (Boolean) value);
                        break;
                    case INTEGER:
                        edit.putInt(type.toString(), (Integer) value);
                        break;
                    case FLOAT:
                        edit.putFloat(type.toString(), (Float) value);
                        break;
                    case LONG:
                        edit.putLong(type.toString(), (Long) value);
                        break;
                    case STRING:
                        edit.putString(type.toString(), value.toString());
                        break;
                    case BYTE_ARRAY:
                        // Byte arrays are kept as Base64 text because SharedPreferences has no
                        // byte type; the getter decodes them with the same flags.
                        edit.putString(type.toString(), Base64.encodeToString((byte[]) value, Base64.DEFAULT));
                        break;
                    default:
                        return ResultType.RESULT_ERROR_NOT_SUPPORTED;

                }
                // commit writes synchronously before returning, so a read right after this call
                // sees the value.
                edit.commit();
                result = ResultType.RESULT_OK;
            } else {
                result = ResultType.RESULT_ERROR_NOT_SUPPORTED;
            }
        }
        return result;
    }

    /**
     * Provides processing for setSharedPreference.
     *
     * @param context input value of Context.
     * @param type    input value of PreferenceValue.
     * @param value   input value of Object.
     * @return ResultType value for result.
     */
    public ResultType setSharedPreference(final Context context, final PreferenceValue type, final Object value) {
        // The instanceof checks pick the storage type; for example, 5 autoboxes to Integer and is
        // stored with putInt. With a valid context and key, null or any other class stays UNKNOWN,
        // and the typed setter answers RESULT_ERROR_NOT_SUPPORTED.
        ValueClassType cls_type = ValueClassType.UNKNOWN;

        if (value instanceof Boolean) {
            cls_type = ValueClassType.BOOLEAN;
        } else if (value instanceof String) {
            cls_type = ValueClassType.STRING;
        } else if (value instanceof Integer) {
            cls_type = ValueClassType.INTEGER;
        } else if (value instanceof Float) {
            cls_type = ValueClassType.FLOAT;
        } else if (value instanceof Long) {
            cls_type = ValueClassType.LONG;
        } else if (value instanceof byte[]) {
            cls_type = ValueClassType.BYTE_ARRAY;
        }

        return setSharedPreference(context, type, value, cls_type);
    }

    /**
     * Provides processing for getSharedPreference.
     *
     * @param context input value of Context.
     * @param type    input value of PreferenceValue.
     * @param cls_type input value of ValueClassType.
     * @return Object value for result.
     */

    public Object getSharedPreference(final Context context, final PreferenceValue type, final ValueClassType cls_type) {
        // The return is either the stored value or a ResultType error, so callers must test its
        // class before casting.
        Object value = null;
        if (context == null) {
            return ResultType.RESULT_ERROR_INITIALIZE;
        } else {
            if (type == null || cls_type == null || cls_type == ValueClassType.UNKNOWN) {
                return ResultType.RESULT_ERROR_NOT_SUPPORTED;
            } else {

                SharedPreferences pref = context.getSharedPreferences(SharedData.PreferenceName, Context.MODE_PRIVATE);

                // Missing keys yield the defaults false, -1, -1f, -1L or null, so a stored -1
                // looks the same as an absent entry.
                switch (cls_type) {
                    case BOOLEAN:
                        value = pref.getBoolean(type.toString(), false);
                        break;
                    case INTEGER:
                        value = pref.getInt(type.toString(), -1);
                        break;
                    case FLOAT:
                        value = pref.getFloat(type.toString(), (float) -1);
                        break;
                    case LONG:
                        value = pref.getLong(type.toString(), (long) -1);
                        break;
                    case STRING:
                        value = pref.getString(type.toString(), null);
                        break;
                    case BYTE_ARRAY:
                        // An absent key gives null here, and it is returned as is rather than
                        // decoded.
                        String temp = pref.getString(type.toString(), null);
                        if (temp == null) {
                            value = null;
                        } else {
                            value = Base64.decode(temp, Base64.DEFAULT);
                        }
                        break;
                    default:
                        return ResultType.RESULT_ERROR_NOT_SUPPORTED;

                }
            }
        }
        return value;
    }

    /**
     * Each constant's name is the preference key, so renaming a constant leaves values saved under
     * the old name unreachable.
     */
    public enum PreferenceValue {
        UNKNOWN,
        PLACE_HOME,
        PLACE_WORK,
        PLACE_OTHER_ACTIVITY,
        PLACE_CAR,
        COLLECTION_GPS,
        COLLECTION_NETWORK,
        COLLECTION_WIFI,
        COLLECTION_BLUETOOTH,
        COLLECTION_SENSOR,
        ACCURACY,
        INTERVAL,
        INTERVAL_CLUSTER,
        SECUREDB_PASSWORD,
        SERVICE_STATUS,
        LOW_POWER_DETECT_HOME,
        LOW_POWER_DETECT_WORK,
        LOW_POWER_DETECT_OTHER,
        LOW_POWER_DETECT_CAR
    }

    /**
     * UNKNOWN marks a request with no supported storage type; both setter and getter reject it.
     */
    public enum ValueClassType {
        UNKNOWN,
        BOOLEAN, INTEGER, FLOAT, LONG, STRING, BYTE_ARRAY
    }

}
