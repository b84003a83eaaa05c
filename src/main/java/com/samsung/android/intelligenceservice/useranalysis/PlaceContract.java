package com.samsung.android.intelligenceservice.useranalysis;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

/**
 * Client-side contract for the place provider at AUTHORITY. It holds column names, constant values
 * and broadcast actions, plus static helpers that send requests through ContentResolver.call().
 */
public final class PlaceContract {

    public static final String AUTHORITY = "com.samsung.android.internal.intelligence.useranalysis";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private static final String TAG = "UserAnalysis.client";

    public static final String PLACE_TABLE_NAME = "place";

    public interface PlaceColumns {
        String NAME = "name";
        String ADDRESS = "address";
        String CATEGORY = "category";
        String TYPE = "type";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String RADIUS = "radius";
        String WIFI_BSSID = "wifi_bssid";
        String WIFI_NAME = "wifi_name";
        String BLUETOOTH_MAC_ADDRESS = "bluetooth_mac_address";
        String BLUETOOTH_NAME = "bluetooth_name";
        String LOCATION_TYPE = "location_type";
        String PROVIDER = "provider";
        String MONITORING_STATUS = "monitoring_status";
        String TIMESTAMP_UTC = "timestamp_utc";
        String EXTRA_DATA = "extra_data";
    }

    public static final class Place implements BaseColumns, PlaceColumns {

        public static final int CATEGORY_OTHERS = 0;
        public static final int CATEGORY_HOME = 1;
        public static final int CATEGORY_WORK = 2;
        public static final int CATEGORY_CAR = 3;
        /**
         * Equals the number of categories defined above, which are 0 to 3.
         */
        public static final int MAX_CATEGORY = 4;

        public static final int TYPE_USER_DEFINED = 1;
        public static final int TYPE_APP_PROVIDED = 2;
        public static final int TYPE_SYSTEM_PREDICTED = 3;

        /**
         * The values 1, 2 and 4 use separate bits, so they do not overlap when combined; geo plus
         * Wi-Fi would be 3.
         */
        public static final int LOCATION_TYPE_GEO_LOCATION = 1;
        public static final int LOCATION_TYPE_WIFI_AP = 2;
        public static final int LOCATION_TYPE_BLUETOOTH_DEVICE = 4;

        public static final int MONITORING_STATUS_OFF = 0;
        public static final int MONITORING_STATUS_ON = 1;

        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI + "/" + PLACE_TABLE_NAME);

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/place";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/place";

        private Place() {
        }
    }

    /**
     * Broadcast Intent Actions
     */
    public static final class Intent {
        /**
         * <p>Broadcast intent action to indicate the places table in my-place database is changed.<p/>
         */
        public static final String USER_DEFINED_PLACE_CHANGED = "com.samsung.android.internal.intelligence.useranalysis.action.USER_DEFINED_PLACE_CHANGED";
        /**
         * <p>Broadcast intent action to indicate the places table in my-place database is changed.<p/>
         */
        public static final String APP_PROVIDED_PLACE_CHANGED = "com.samsung.android.internal.intelligence.useranalysis.action.APP_PROVIDED_PLACE_CHANGED";
        /**
         * <p>Broadcast intent action to indicate the places table in my-place database is changed.<p/>
         */
        public static final String SYSTEM_PREDICTED_PLACE_CHANGED = "com.samsung.android.internal.intelligence.useranalysis.action.SYSTEM_PREDICTED_PLACE_CHANGED";

        /**
         * <p>An extra used with {@link #USER_DEFINED_PLACE_CHANGED},
         * {@link #APP_PROVIDED_PLACE_CHANGED} and {@link #SYSTEM_PREDICTED_PLACE_CHANGED}
         * which represents something changed by the intent.</p>
         */
        public static final String EXTRA_OPERATION = "operation";

        /**
         * <p>An extra used with {@link #USER_DEFINED_PLACE_CHANGED},
         * {@link #APP_PROVIDED_PLACE_CHANGED} and {@link #SYSTEM_PREDICTED_PLACE_CHANGED}
         * which represents something related to {@link #EXTRA_OPERATION}.</p>
         */
        public static final String EXTRA_DATA = "data";

        /**
         * <p>EXTRA_OPERATION extra field value</p>
         * <p>This value is stored for intent action, {@link #USER_DEFINED_PLACE_CHANGED},
         * {@link #APP_PROVIDED_PLACE_CHANGED} and {@link #SYSTEM_PREDICTED_PLACE_CHANGED}
         * </p>
         */
        public static final String OPERATION_TYPE_INSERT = "insert";
        public static final String OPERATION_TYPE_UPDATE = "update";
        public static final String OPERATION_TYPE_DELETE = "delete";

        private Intent() {
        }
    }

    /**
     * These method names and extra keys must match what the provider's call() handling expects.
     * Renaming one on this side alone breaks that request.
     */
    static final String CALL_METHOD_USER_FEEDBACK_OF_PREDICTED_PLACE = "userFeedback";
    static final String CALL_METHOD_CLEAR_USER_FEEDBACK_OF_PREDICTED_PLACE = "clearUserFeedback";
    static final String CALL_METHOD_ADD_PLACE_CATEGORIES_TO_PREDICT = "addPlaceCategories";
    static final String CALL_METHOD_REMOVE_PLACE_CATEGORIES_TO_PREDICT = "removePlaceCategories";
    static final String CALL_METHOD_IS_CONSENT_ACQUIRED = "isConsentAcquired";
    static final String CALL_METHOD_SET_USER_CONSENT = "setUserConsent";
    static final String CALL_METHOD_UNSET_USER_CONSENT = "unsetUserConsent";

    static final String EXTRA_KEY_PLACE_CATEGORY = "place_category";
    static final String EXTRA_KEY_CORRECT_PLACE = "correct_place";
    static final String EXTRA_KEY_PLACE_CATEGORIES = "place_categories";
    static final String EXTRA_KEY_PRIVACY_ITEMS = "privacy_items";
    static final String EXTRA_KEY_PENDING_INTENT = "pending_intent";

    /**
     * Results come back in a Bundle under this key. ERROR_CODE_UNKNOWN is used as the default when
     * the key is absent, so a missing result never reads as success.
     */
    static final String RETURN_KEY_RESULT = "result";

    static final int ERROR_CODE_SUCCESS = 0;
    static final int ERROR_CODE_UNKNOWN = -1;
    static final int ERROR_CODE_FAILURE = -3;

    public static final class PredictionManager {

        private PredictionManager() {
        }

        /**
         * Sets user feedback for predicted place.
         *
         * @param context The context
         * @param category place category
         * @param correctPlace the correctness of predicted place
         */
        public static void setUserFeedback(Context context, int category, boolean correctPlace) throws IllegalArgumentException, IllegalStateException, SecurityException, RemoteException {
            Log.d(TAG, "setUserFeedback: category=" + category + " correct=" + correctPlace);
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_KEY_PLACE_CATEGORY, category);
            extras.putBoolean(EXTRA_KEY_CORRECT_PLACE, correctPlace);
            // The returned Bundle is discarded, so the caller gets no success or failure
            // indication beyond any exception thrown.
            context.getContentResolver().call(Place.CONTENT_URI, CALL_METHOD_USER_FEEDBACK_OF_PREDICTED_PLACE, null, extras);
        }

        /**
         * Clears user feedback for predicted place.
         *
         * @param context The context
         * @param category place category
         */
        public static void clearUserFeedback(Context context, int category) throws IllegalArgumentException, IllegalStateException, SecurityException, RemoteException {
            Log.d(TAG, "clearUserFeedback: category=" + category);
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_KEY_PLACE_CATEGORY, category);
            context.getContentResolver().call(Place.CONTENT_URI, CALL_METHOD_CLEAR_USER_FEEDBACK_OF_PREDICTED_PLACE, null, extras);
        }

        /**
         * Adds place categories to predict.
         *
         * @param context The context
         * @param categories list of place categories
         * @throws IllegalArgumentException if no place category is given.
         */
        public static void addPlaceCategoryToPredict(Context context, int[] categories) throws IllegalArgumentException, IllegalStateException, SecurityException, RemoteException {
            Log.d(TAG, "addPlaceCategoryToPredict");
            // A null or empty array throws IllegalArgumentException here, before any Bundle is
            // built or the provider is contacted.
            ArrayList<Integer> arrayList = toArrayList(categories);
            Bundle extras = new Bundle();
            extras.putIntegerArrayList(EXTRA_KEY_PLACE_CATEGORIES, arrayList);
            context.getContentResolver().call(Place.CONTENT_URI, CALL_METHOD_ADD_PLACE_CATEGORIES_TO_PREDICT, null, extras);
        }

        /**
         * Removes place categories to predict.
         *
         * @param context The context
         * @param categories list of place categories
         * @throws IllegalArgumentException if no place category is given.
         */
        public static void removePlaceCategoryToPredict(Context context, int[] categories) throws IllegalArgumentException, IllegalStateException, SecurityException, RemoteException {
            Log.d(TAG, "removePlaceCategoryToPredict");
            ArrayList<Integer> arrayList = toArrayList(categories);
            Bundle extras = new Bundle();
            extras.putIntegerArrayList(EXTRA_KEY_PLACE_CATEGORIES, arrayList);
            context.getContentResolver().call(Place.CONTENT_URI, CALL_METHOD_REMOVE_PLACE_CATEGORIES_TO_PREDICT, null, extras);
        }

        /**
         * Values are copied as given, with no range or duplicate check. For example, {1, 1, 7} is
         * sent as [1, 1, 7].
         */
        private static ArrayList<Integer> toArrayList(final int[] categories) {
            if (categories == null || categories.length == 0) {
                Log.d(TAG, "no place category");
                throw new IllegalArgumentException();
            }
            ArrayList<Integer> arrayList = new ArrayList<Integer>(categories.length);
            for (int category : categories) {
                arrayList.add(category);
            }
            return arrayList;
        }
    }

    public static final class PrivacyManager {

        private PrivacyManager() {
        }

        /**
         * Sets user consent for the given privacy items.
         *
         * @param context The context
         * @param privacyItems the privacy items to be consented.
         * @return true if the consent is set successfully
         * @throws IllegalArgumentException if no privacy item is given.
         */
        public static boolean setPrivacyConsent(Context context, PrivacyManager.PrivacyItem[] privacyItems) throws IllegalArgumentException, SecurityException, RemoteException {
            // Validation comes before logging and before any provider call. A null element in the
            // array still passes this check, and then throws NullPointerException at getValue().
            if (privacyItems == null || privacyItems.length == 0)  {
                throw new IllegalArgumentException();
            }
            Log.d(TAG, "setPrivacyConsent");
            ArrayList<Integer> privacyItemList = new ArrayList<Integer>(privacyItems.length);
            for (PrivacyManager.PrivacyItem privacyItem : privacyItems) {
                // Only the integer wire value of each item crosses the provider boundary, never
                // the enum itself.
                privacyItemList.add(privacyItem.getValue());
            }
            Bundle extras = new Bundle();
            extras.putIntegerArrayList(EXTRA_KEY_PRIVACY_ITEMS, privacyItemList);
            Bundle bundle = context.getContentResolver().call(Place.CONTENT_URI, CALL_METHOD_SET_USER_CONSENT, null, extras);
            // Three cases all return false: a null Bundle, a result of ERROR_CODE_FAILURE (-3),
            // and a missing key, which is read as -1. Only ERROR_CODE_SUCCESS (0) returns true.
            if (bundle != null) {
                int result = bundle.getInt(RETURN_KEY_RESULT, ERROR_CODE_UNKNOWN);
                if (result == ERROR_CODE_SUCCESS) {
                    Log.d(TAG, "setPrivacyConsent: success");
                    return true;
                } else {
                    Log.e(TAG, "It failed to set privacy consent: " + result);
                }
            } else {
                Log.e(TAG, "It failed to set privacy consent: no result");
            }

            return false;
        }

        /**
         * Removes user consent for the given privacy items.
         *
         * @param context The context
         * @param privacyItems the privacy items to be removed.
         * @return true if the consent is removed successfully
         * @throws IllegalArgumentException if no privacy item is given.
         */
        public static boolean unsetPrivacyConsent(Context context, PrivacyManager.PrivacyItem[] privacyItems) throws IllegalArgumentException, SecurityException, RemoteException {
            if (privacyItems == null || privacyItems.length == 0)  {
                throw new IllegalArgumentException();
            }
            Log.d(TAG, "unsetPrivacyConsent");
            ArrayList<Integer> privacyItemList = new ArrayList<Integer>(privacyItems.length);
            for (PrivacyManager.PrivacyItem privacyItem : privacyItems) {
                privacyItemList.add(privacyItem.getValue());
            }
            Bundle extras = new Bundle();
            extras.putIntegerArrayList(EXTRA_KEY_PRIVACY_ITEMS, privacyItemList);
            // This uses the same request and result protocol as setPrivacyConsent, but with the
            // unset method name.
            Bundle bundle = context.getContentResolver().call(Place.CONTENT_URI, CALL_METHOD_UNSET_USER_CONSENT, null, extras);
            if (bundle != null) {
                int result = bundle.getInt(RETURN_KEY_RESULT, ERROR_CODE_UNKNOWN);
                if (result == ERROR_CODE_SUCCESS) {
                    Log.d(TAG, "unsetPrivacyConsent: success");
                    return true;
                } else {
                    Log.e(TAG, "It failed to set privacy consent: " + result);
                }
            } else {
                Log.e(TAG, "It failed to set privacy consent: no result");
            }

            return false;
        }

        /**
         * Obtains user consent status for the given privacy item.
         *
         * @param context The context
         * @param privacyItem the privacy item to be checked.
         * @return true if the consent is acquired, false otherwise or if there is no result
         */
        public static boolean isPrivacyConsentAcquired(Context context, PrivacyManager.PrivacyItem privacyItem) throws IllegalArgumentException, SecurityException, RemoteException {
            boolean result = false;
            // The item is passed as the string arg with no extras, so PLACE_DETECTION is sent as
            // "2". A null privacyItem throws NullPointerException before the call is made.
            Bundle bundle = context.getContentResolver().call(Place.CONTENT_URI, CALL_METHOD_IS_CONSENT_ACQUIRED, Integer.toString(privacyItem.getValue()), null);
            if (bundle != null) {
                // Unlike set and unset, the result here is a boolean rather than an error code. A
                // missing key reads as false.
                result = bundle.getBoolean(RETURN_KEY_RESULT, false);
                Log.d(TAG, "isPrivacyConsentAcquired: " + privacyItem.toString() + "=" + result);
            } else {
                Log.e(TAG, "It failed to get privacy consent: no result");
            }
            return result;
        }

        /**
         * The numbers 1 and 2 are the values exchanged with the provider, so changing them breaks
         * agreement with stored or remote consent data.
         */
        public enum PrivacyItem {
            /**
             * Predicts the place where user is located in.
             */
            PLACE_PREDICTION(1),
            /**
             * Detects the place where user is located in.
             */
            PLACE_DETECTION(2);
            private final int mValue;

            private PrivacyItem(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Reverse lookup from a wire value. Any value other than 1 or 2 returns null instead
             * of throwing. This overload is separate from the generated valueOf(String).
             */
            public static PrivacyItem valueOf(int intValue) {
                PrivacyItem privacyItem = null;
                switch (intValue) {
                    case 1:
                        privacyItem = PrivacyItem.PLACE_PREDICTION;
                        break;
                    case 2:
                        privacyItem = PrivacyItem.PLACE_DETECTION;
                        break;
                    default:
                        break;
                }
                return privacyItem;
            }
        }
    }

}
