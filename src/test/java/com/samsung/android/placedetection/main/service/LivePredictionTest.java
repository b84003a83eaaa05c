/*
 * Drives the place detection service end to end under Robolectric: accelerometer samples fed into
 * the shadow SensorManager drive motion recognition, alarms fired by their intent action run the
 * cluster and status check work, and the results land as behavior rows in DatabaseManager and as a
 * predicted home in the provider. Other tests cover the entry points that restart the service, and
 * the pause and resume of recognition. startWithCategories gives consent and categories under the
 * caller's identity, then switches to the app's identity and builds the service from the intent it
 * started. Each helper that sends sensor events or fires alarms idles the main looper afterwards,
 * so posted work runs before the next step.
 */
package com.samsung.android.placedetection.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.samsung.android.intelligenceservice.useranalysis.Host;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.placedetection.common.util.Time;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.main.PlaceDetection;
import com.samsung.android.placedetection.motion.detection.BehaviorModel;
import com.samsung.android.placedetection.motiondetection.MotionDetectionManager;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePredictionTest {
    private static final String CALLER = "com.example.places";
    /**
     * Intent actions of the scheduled alarms; fireAlarm picks alarms by these.
     */
    private static final String CLUSTER = "com.samsung.android.placedetection.alarmtarget.cluster";
    private static final String STATUS_CHECK = "com.samsung.android.placedetection.alarmtarget.checkcyclebehavior";
    /**
     * The same point as HOME in PredictionDbTest.
     */
    private static final double LAT = 37.26, LON = 127.03;
    private static final long HOUR = 3600000L;

    @Test
    public void motionAndLocationBecomeBehaviorRowsAndPredictedHome() throws Exception {
        Application app = Host.app();
        // Registered first, so window and sample have a sensor whose listeners they can reach.
        Sensor accelerometer = addAccelerometer();
        // Location permissions and a last known network fix at LAT/LON; every new row is later
        // checked to carry LAT.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // four weeks of nights spent here before today
        long start = System.currentTimeMillis() - HOUR;
        long today = Time.timeZeroSet(start);
        // 27 days with two rows each (0:00 and 8:00), 54 rows of nights at LAT/LON.
        for (int d = 27; d >= 1; d--) {
            for (long hour : new long[] {0, 8}) {
                DatabaseManager.getInstance(app).insertData(new BehaviorModel(0, "STATIONARY", "network", "UNKNOWN",
                        LAT, LON, 0, 0, 20f, 0, today - d * 24 * HOUR + hour * HOUR, "STATUS_CHECK"));
            }
        }

        // Asks for categories 1 and 2; removing both later stops the service.
        ServiceController<ServiceManager> service = startWithCategories(1, 2);
        // Still, moving (±3 around gravity), still: the windows yield STATIONARY, WALK,
        // STATIONARY.
        window(accelerometer, 0f);
        window(accelerometer, 3f);
        window(accelerometer, 0f);
        // Clustering runs before the status check, whose row ends the expected list.
        fireAlarm(CLUSTER);
        fireAlarm(STATUS_CHECK);

        List<BehaviorModel> rows = DatabaseManager.getInstance(app).getLoggingData(start, Long.MAX_VALUE);
        List<String> motions = new ArrayList<>();
        for (BehaviorModel row : rows) {
            motions.add(row.getBehaviorTag() + "/" + row.getMotionStatus());
            assertEquals(LAT, row.getLatitude(), 1e-9);
        }
        // Service start, motion start, one MOTION_CHANGED row per recognized status, then the
        // status check.
        assertEquals(Arrays.asList("SERVICE_START/STATIONARY", "MOTION_START/STATIONARY", "MOTION_CHANGED/STATIONARY",
                "MOTION_CHANGED/WALK", "MOTION_CHANGED/STATIONARY", "STATUS_CHECK/STATIONARY"), motions);
        Cursor home = Host.provider(CALLER).query(PlaceContract.Place.CONTENT_URI, new String[] {"latitude"},
                "type=3 AND category=1", null, null);
        assertTrue(home.moveToFirst());
        assertEquals(LAT, home.getDouble(0), 0.001);
        home.close();
        StringWriter dump = new StringWriter();
        service.get().dump(null, new PrintWriter(dump), new String[0]);
        assertTrue(dump.toString().contains("SERVICE_STATUS : true"));
        assertTrue(dump.toString().contains(",behavior=8\n"));
        assertTrue(dump.toString().contains(",definedPlace=HOME"));
        // after its search the library listens again to the fixes that other programs request
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one passive location request is active after the search.
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.PASSIVE_PROVIDER).size());

        // Removing every requested category must stop the service.
        PlaceContract.PredictionManager.removePlaceCategoryToPredict(app, new int[] {1, 2});
        // The follow-up calls of the removal come from the app, so they are made under its
        // package.
        Host.provider(app.getPackageName());
        Host.idle();
        assertEquals(ServiceManager.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying runs the shutdown: a SERVICE_STOP row, no passive requests and no alarms
        // left.
        service.destroy();
        rows = DatabaseManager.getInstance(app).getLoggingData(start, Long.MAX_VALUE);
        assertEquals("SERVICE_STOP", rows.get(rows.size() - 1).getBehaviorTag().toString());
        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.PASSIVE_PROVIDER).size());
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
    }

    @Test
    public void restartEntryPointsStartTheService() {
        Application app = Host.app();
        Host.idle();
        // Without an earlier start, boot starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNull(shadowOf(app).getNextStartedService());

        PlaceDetection.getInstance().startService(app);
        // Clears the start made by startService, so the next assertion sees only the boot's start.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertEquals(ServiceManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        PlaceDetection.getInstance().stopService(app);
        // After stopService, creating IntentStartService alone starts ServiceManager again.
        Robolectric.buildService(IntentStartService.class).create();
        assertEquals(ServiceManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void recognitionPausesAfterFiveStillMinutesAndResumesOnMovement() {
        Sensor accelerometer = addAccelerometer();
        List<MotionDetectionStatus> reported = new ArrayList<>();
        // Every status the manager reports is appended to reported, in order.
        MotionDetectionManager.getInstance().startDetection(Host.app(), reported::add);

        window(accelerometer, 0f);
        // The first still window arms the pause alarm: 5 × 60,000 ms = 300,000 ms after now on the
        // elapsed clock.
        ScheduledAlarm pause = motionAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60000L, pause.getTriggerAtMs());
        window(accelerometer, 3f);
        // Movement cancels the pause alarm.
        assertNull(motionAlarm());
        window(accelerometer, 0f);
        assertEquals(Arrays.asList(MotionDetectionStatus.STATIONARY, MotionDetectionStatus.WALK,
                MotionDetectionStatus.STATIONARY), reported);

        // Firing the pause alarm hands the accelerometer to the movement detector.
        shadowOf(alarms()).fireAlarm(motionAlarm());
        Host.idle();
        assertEquals("MovementDetection$1", listener());
        // A sample at exactly gravity is not movement, so the movement detector keeps listening.
        sample(accelerometer, SensorManager.GRAVITY_EARTH);
        assertEquals("MovementDetection$1", listener());
        // A jump of 3 above gravity hands the sensor back to recognition.
        sample(accelerometer, SensorManager.GRAVITY_EARTH + 3f);
        assertEquals("ActivityRecognitionProvider$SensorProcessor", listener());

        // still again after the resume: not reported, the pause is armed again
        window(accelerometer, 0f);
        // Still stays 3 entries: the STATIONARY after the resume is not reported again.
        assertEquals(3, reported.size());
        assertNotNull(motionAlarm());
        window(accelerometer, 3f);
        // Movement after the resume is reported as the fourth entry.
        assertEquals(MotionDetectionStatus.WALK, reported.get(3));
        MotionDetectionManager.getInstance().stopDetection();
    }

    private static ServiceController<ServiceManager> startWithCategories(int... categories) throws Exception {
        Host.registerSecLocation();
        Host.installPackage(CALLER, "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE",
                "com.samsung.android.internal.intelligence.useranalysis.permission.WRITE_PLACE",
                Manifest.permission.ACCESS_FINE_LOCATION);
        Host.provider(CALLER);
        Host.idle();
        // Privacy consent for place prediction and the categories are given under the caller's
        // identity set at 446.
        PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(), new PlaceContract.PrivacyManager.PrivacyItem[] {
                PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION});
        PlaceContract.PredictionManager.addPlaceCategoryToPredict(Host.app(), categories);
        // from here on the provider answers the app's own calls
        Host.provider(Host.app().getPackageName());
        Host.idle();
        // Adding categories must have started ServiceManager; its intent is reused to build the
        // service.
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        // create then startCommand with flags 0 and start id 1, as the system would.
        return Robolectric.buildService(ServiceManager.class, intent).create().startCommand(0, 1);
    }

    private static void fireAlarm(String tag) {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // Matches the action saved in the alarm's PendingIntent; every matching alarm fires.
            if (tag.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(alarms()).fireAlarm(alarm);
            }
        }
        // Runs the work the fired alarms posted.
        Host.idle();
    }

    private static ScheduledAlarm motionAlarm() {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // Returns the first motion pause alarm, or null once it is cancelled.
            if (MotionDetectionManager.ALARM_TAG_NAME_MOTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static AlarmManager alarms() {
        return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
    }

    private static SensorManager sensors() {
        return (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
    }

    private static Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        return accelerometer;
    }

    /** The one listener of the accelerometer, by class. */
    private static String listener() {
        // Fails unless exactly one listener is registered.
        assertEquals(1, shadowOf(sensors()).getListeners().size());
        String name = shadowOf(sensors()).getListeners().get(0).getClass().getName();
        // Simple name with any nested part, e.g. "MovementDetection$1".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** One recognition window (100 samples) swinging by the amplitude around gravity. */
    private static void window(Sensor accelerometer, float amplitude) {
        for (int i = 0; i < 100; i++) {
            // Even samples at gravity + amplitude, odd ones at gravity − amplitude; amplitude 0
            // gives 100 samples at exactly gravity.
            sample(accelerometer, SensorManager.GRAVITY_EARTH + (i % 2 == 0 ? amplitude : -amplitude));
        }
    }

    private static void sample(Sensor accelerometer, float z) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0f, 0f, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // Idles after each sample, so work the listener posts runs before the next sample.
        Host.idle();
    }
}
