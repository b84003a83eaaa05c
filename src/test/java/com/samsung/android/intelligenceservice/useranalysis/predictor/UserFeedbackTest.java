/*
 * Tests how user feedback on predicted places removes them and blocks their return. setUp gives
 * the client the place permissions, fine location and PLACE_PREDICTION consent. One test has the
 * library report a stored car, marks it wrong, and checks that it is not predicted again until its
 * own category's feedback is cleared. The other records a wrong home and checks
 * UserFeedbackManager.PlaceComparer against distance and age. Steps taken on the app's behalf
 * switch Host.provider to the app's package and then back to the client.
 */
package com.samsung.android.intelligenceservice.useranalysis.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.samsung.android.intelligenceservice.useranalysis.Host;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.placedetection.connection.bluetooth.BTDeviceModel;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.detection.module.DetectionData;
import com.samsung.android.placedetection.detection.module.DetectionType;
import com.samsung.android.placedetection.main.PlaceDetectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User feedback on predicted places, as clients send it through PlaceContract.PredictionManager. */
@RunWith(RobolectricTestRunner.class)
public class UserFeedbackTest {
    private static final String CLIENT = "com.example.client";
    private static final String MAC = "00:11:22:33:44:55";

    private final Application app = Host.app();

    @Before
    public void setUp() throws Exception {
        Host.registerSecLocation();
        Host.installPackage(CLIENT,
                "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE",
                "com.samsung.android.internal.intelligence.useranalysis.permission.WRITE_PLACE",
                Manifest.permission.ACCESS_FINE_LOCATION);
        Host.idle();
        Host.provider(CLIENT);
        PlaceContract.PrivacyManager.setPrivacyConsent(app, new PlaceContract.PrivacyManager.PrivacyItem[] {
                PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION});
    }

    /**
     * Delivers what is still pending on LocalBroadcastManager: it outlives the test's application
     * and its main looper, and would deliver them during the next test, to this test's receivers.
     */
    @After
    public void tearDown() {
        Host.idle();
    }

    @Test
    public void wrongCarIsDeletedAndNotPredictedAgainUntilCleared() throws Exception {
        // Bluetooth is on before category 3 is added, so car prediction is active when the started
        // service runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PlaceContract.PredictionManager.addPlaceCategoryToPredict(app, new int[] {3});
        Host.idle();
        Host.runStartedServices();
        BTDeviceModel car = new BTDeviceModel(MAC, "MyCar", 0, 0, 0, 3600, 90, 0x200404, 0, 1);
        // The car must be in the library database before onCarDetect reports it.
        DatabaseManager.getInstance(app).insertData(car);
        detect(car);
        // One detection produces one type 3 row in category 3.
        assertEquals(1, predictedCount(3));

        // Positive feedback keeps the row; negative feedback deletes it at once.
        PlaceContract.PredictionManager.setUserFeedback(app, 3, true);
        assertEquals(1, predictedCount(3));
        PlaceContract.PredictionManager.setUserFeedback(app, 3, false);
        assertEquals(0, predictedCount(3));

        // The wrong-car mark blocks the next detection; clearing category 1 leaves it in force,
        // and only clearing category 3 lets the following detection insert the row again.
        detect(car);
        assertEquals(0, predictedCount(3));
        PlaceContract.PredictionManager.clearUserFeedback(app, 1); // another category's
        detect(car);
        assertEquals(0, predictedCount(3));
        PlaceContract.PredictionManager.clearUserFeedback(app, 3);
        detect(car);
        assertEquals(1, predictedCount(3));
    }

    /** The geo rule, as determinePredictedPlace applies it to each candidate the library lists. */
    @Test
    public void geoWrongPlaceCoversFiveHundredMetersForNinetyDays() throws Exception {
        // The type 3 home row at 37.0, 127.0 is written as the app itself, and then the caller
        // goes back to the client that gives the feedback.
        Host.provider(app.getPackageName());
        ContentValues values = new ContentValues();
        values.put("type", 3);
        values.put("name", "Home");
        values.put("category", 1);
        values.put("location_type", 1);
        values.put("latitude", 37.0);
        values.put("longitude", 127.0);
        values.put("monitoring_status", 0);
        app.getContentResolver().insert(PlaceContract.Place.CONTENT_URI, values);
        Host.provider(CLIENT);

        // Negative feedback on category 1 deletes that predicted home, leaving no type 3 row in
        // it.
        PlaceContract.PredictionManager.setUserFeedback(app, 1, false);
        assertEquals(0, predictedCount(1));
        // A category 1 comparer flags a home detection inside the radius but not one past it; a
        // category 2 comparer does not flag a work detection even at the exact spot.
        UserFeedbackManager.PlaceComparer home = new UserFeedbackManager.PlaceComparer(app, 1);
        assertTrue(home.isWrongPlace(detection(DetectionType.PLACE_HOME, 37.004))); // ~445 m
        assertFalse(home.isWrongPlace(detection(DetectionType.PLACE_HOME, 37.005))); // ~556 m
        assertFalse(new UserFeedbackManager.PlaceComparer(app, 2)
                .isWrongPlace(detection(DetectionType.PLACE_WORK, 37.0)));

        // one recorded 91 days ago has expired
        PlaceContract.PredictionManager.clearUserFeedback(app, 1);
        // clearUserFeedback above removed the entry from setUserFeedback, so only this back-dated
        // entry can match; the position is passed as "latitude,longitude" text.
        UserFeedbackManager.addWrongPlace(app, 1, 1, "37.0,127.0",
                System.currentTimeMillis() - 91 * DateUtils.DAY_IN_MILLIS);
        assertFalse(new UserFeedbackManager.PlaceComparer(app, 1)
                .isWrongPlace(detection(DetectionType.PLACE_HOME, 37.0)));
    }

    /** The library reports the car, as its car detector does; the app writes the predicted place. */
    private void detect(BTDeviceModel car) {
        // The provider caller is the app while the library reports and its predicted place is
        // written, then returns to CLIENT so that predictedCount queries as the client.
        Host.provider(app.getPackageName());
        PlaceDetectionManager.getInstance().onCarDetect(car, true);
        Host.idle();
        Host.provider(CLIENT);
    }

    private int predictedCount(int category) {
        // Counts the type 3 rows of one category, as seen by the current provider caller.
        Cursor cursor = app.getContentResolver().query(PlaceContract.Place.CONTENT_URI, null,
                "type=3 AND category=?", new String[] {Integer.toString(category)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Longitude is fixed at the stored home's 127.0, so only the latitude sets the distance.
     */
    private static DetectionData detection(DetectionType type, double latitude) {
        DetectionData data = new DetectionData();
        data.setDetectionType(type);
        data.setLatitude(latitude);
        data.setLongitude(127.0);
        return data;
    }
}
