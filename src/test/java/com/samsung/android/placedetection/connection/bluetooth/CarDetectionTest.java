/*
 * Drives car detection end to end with platform Bluetooth broadcasts and faked motion events, then
 * reads the library's Bluetooth log, its device rows and the provider's predicted places.
 * startCarPrediction enables the car category for a consenting client, switches the provider
 * caller to the app and clears the library's data. The tests move the shadow clock between events
 * so that durations and day counts come out as asserted. One test follows a car connection over
 * two days to a predicted place; the other covers confidence, phones that are not logged, and when
 * leaving the car is reported.
 */
package com.samsung.android.placedetection.connection.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;

import com.samsung.android.intelligenceservice.useranalysis.Host;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.predictor.PlacePredictor;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.detection.module.DetectionData;
import com.samsung.android.placedetection.main.PlaceDetection;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Car detection: Bluetooth broadcasts build the car-audio log and confidence, and a detected car
 * becomes the predicted car place. The library reads the wall clock with
 * System.currentTimeMillis; instrumenting its package lets the host clock (ShadowSystemClock)
 * drive it. Motion comes through the library's own debug entry, PlaceDetection.debugFakeEvent,
 * which feeds BehaviorManager's record path that BTManager listens to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.samsung.android.placedetection")
public class CarDetectionTest {
    private static final String APP = "com.example.car";
    private static final String CAR = "00:11:22:33:44:55";
    private static final String HANDS_FREE = "00:11:22:33:44:66";
    private static final String PHONE = "00:11:22:33:44:77";

    @Before
    public void startCarPrediction() throws Exception {
        // The adapter is on before the car category is added, so prediction starts with Bluetooth
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host.registerSecLocation();
        // The client has read access and fine location but no write permission, which is enough to
        // enable prediction here.
        Host.installPackage(APP, "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE",
                Manifest.permission.ACCESS_FINE_LOCATION);
        Host.idle();
        Host.provider(APP);
        PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(),
                new PlaceContract.PrivacyManager.PrivacyItem[] {
                        PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION });
        PlaceContract.PredictionManager.addPlaceCategoryToPredict(Host.app(),
                new int[] {PlaceContract.Place.CATEGORY_CAR});
        Host.idle();
        Host.runStartedServices();
        // the app's own calls to its provider from here on
        Host.provider(Host.app().getPackageName());
        // the library's database outlives a test of this class: start from empty
        PlacePredictor.clearAllData(Host.app());
    }

    @Test
    public void carConnectedOnASecondDayBecomesThePredictedCarPlace() {
        // Vehicle motion for 10 minutes, then 5 stationary minutes while still connected: the
        // disconnect writes one log row per motion state, of 600000 and 300000 ms.
        motion(MotionDetectionStatus.VEHICLE);
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, CAR, 1056);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        motion(MotionDetectionStatus.STATIONARY);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR, 1056);

        List<BTLogModel> log = DatabaseManager.getInstance(Host.app()).getAllBTData();
        assertEquals(2, log.size());
        assertEquals(MotionDetectionStatus.VEHICLE, log.get(0).getStatus());
        assertEquals(600000, log.get(0).getDuration());
        assertEquals(MotionDetectionStatus.STATIONARY, log.get(1).getStatus());
        assertEquals(300000, log.get(1).getDuration());
        assertTrue(log.get(1).getIsBluetoothConnected());
        // The device row sums time per motion state and counts one day; a confidence of 50 is not
        // enough for a report, so no predicted place exists yet.
        BTDeviceModel car = device(CAR);
        assertEquals(600000, car.getVehicleTime());
        assertEquals(300000, car.getStationaryTime());
        assertEquals(1, car.getCumulativeDate());
        assertEquals(50.0, car.getConfidence(), 1e-9);
        assertEquals(0, predictedCarPlaces().size());

        // the next day the connection lifts the confidence to 75: the car is reported and predicted
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // The clock is a day later, so this connection counts as a second day and alone yields the
        // row: category 3, location type 4, the name that bluetooth sets and the car's address.
        motion(MotionDetectionStatus.VEHICLE);
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, CAR, 1056);
        assertEquals(Arrays.asList("3, 4, My car, " + CAR), predictedCarPlaces());
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR, 1056);
    }

    @Test
    public void confidenceAndLeavingRules() {
        List<DetectionData> events = new ArrayList<>();
        // Library detection events are collected in arrival order; assertEvents reads each one's
        // in-car flag.
        PlaceDetection.getInstance().setPlaceDetectionListener(events::add);

        // day 1: a phone is not logged; walking offsets the hands-free device's vehicle time
        motion(MotionDetectionStatus.VEHICLE);
        // The phone connects with its own device class and is never logged, as the empty
        // getBTDeviceData result below shows.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, PHONE, 524);
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, HANDS_FREE, 1032);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(8));
        motion(MotionDetectionStatus.WALK);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, HANDS_FREE, 1032);
        assertEquals(0, DatabaseManager.getInstance(Host.app()).getBTDeviceData(PHONE).size());
        // The 75 % comes from 8 vehicle minutes offset by 2 walking minutes.
        assertEquals(37.5, device(HANDS_FREE).getConfidence(), 1e-9); // 75 % of vehicle time x 0.5
        // A reconnect and disconnect with no time passing keep the day-one confidence too low, so
        // no event arrives on day one.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, HANDS_FREE, 1032);
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, HANDS_FREE, 1032);
        assertEquals(0, events.size());

        // day 2: 75 % x 0.75 = 56.25 reports the car; walking after the disconnection leaves it
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // The day-two connection reports in-car once, with probability 56 from 56.25, and the
        // hands-free address.
        motion(MotionDetectionStatus.VEHICLE);
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, HANDS_FREE, 1032);
        assertEvents(events, true);
        assertEquals(56, events.get(0).getProbability());
        assertEquals(HANDS_FREE, events.get(0).getBluetoothAddress());
        // The disconnect alone reports nothing; the walk after it adds the leaving event.
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, HANDS_FREE, 1032);
        motion(MotionDetectionStatus.WALK);
        assertEvents(events, true, false);

        // seen only by a scan: walking defers leaving to the next scan, which finds it again
        motion(MotionDetectionStatus.VEHICLE);
        // Across this block, with the device only found by scans, two in-car events are added and
        // no leaving event, even though the user walked between the scans.
        bluetooth(BluetoothDevice.ACTION_FOUND, HANDS_FREE, 1032);
        motion(MotionDetectionStatus.WALK);
        bluetooth(BluetoothDevice.ACTION_FOUND, HANDS_FREE, 1032);
        bluetooth(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        assertEvents(events, true, false, true, true);

        // ... or does not find it, which reports leaving
        motion(MotionDetectionStatus.VEHICLE);
        motion(MotionDetectionStatus.WALK);
        assertEvents(events, true, false, true, true);
        bluetooth(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        assertEvents(events, true, false, true, true, false);
    }

    /**
     * The whole sequence is compared in order, so an extra, missing or reordered event fails.
     */
    private static void assertEvents(List<DetectionData> events, Boolean... inMyCar) {
        List<Boolean> actual = new ArrayList<>();
        for (DetectionData data : events) {
            actual.add(data.getInMyCar());
        }
        assertEquals(Arrays.asList(inMyCar), actual);
    }

    private static void motion(MotionDetectionStatus status) {
        // debugFakeEvent feeds the state into the library's motion record path, and idling lets
        // its listeners run before the next step.
        PlaceDetection.getInstance().debugFakeEvent(Host.app(), status);
        Host.idle();
    }

    /** Sends the platform's Bluetooth broadcast for a device "My car" of the given class. */
    private static void bluetooth(String action, String address, int deviceClass) {
        Intent intent = new Intent(action);
        // DISCOVERY_FINISHED is sent with a null address and carries no device.
        if (address != null) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName("My car");
            // The BluetoothClass is built through its Parcelable CREATOR from a parcel holding
            // only the class int; the position is reset to 0 before reading, and the parcel is
            // recycled afterwards.
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(deviceClass);
            parcel.setDataPosition(0);
            shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
            parcel.recycle();
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        Host.app().sendBroadcast(intent);
        Host.idle();
    }

    private static BTDeviceModel device(String address) {
        // Exactly one row must exist, so a device that was never logged, or was logged twice,
        // fails here.
        List<BTDeviceModel> devices = DatabaseManager.getInstance(Host.app()).getBTDeviceData(address);
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    /** Predicted car places as "category, location_type, bluetooth_name, bluetooth_mac_address". */
    private static List<String> predictedCarPlaces() {
        List<String> places = new ArrayList<>();
        // Rows come in cursor order, and the cursor is closed by try-with-resources even if
        // reading fails.
        try (Cursor cursor = Host.app().getContentResolver().query(PlaceContract.Place.CONTENT_URI,
                new String[] {"category", "location_type", "bluetooth_name", "bluetooth_mac_address"},
                "type=3", null, null)) {
            while (cursor.moveToNext()) {
                places.add(cursor.getInt(0) + ", " + cursor.getInt(1) + ", " + cursor.getString(2)
                        + ", " + cursor.getString(3));
            }
        }
        return places;
    }
}
