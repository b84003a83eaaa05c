/*
 * Drives place detection end to end. Places inserted through the provider get monitors recorded in
 * PlaceDetection.db, and simulated GPS fixes move the user into or out of the fence. Transitions
 * come out as proximity broadcasts addressed to com.samsung.android.providers.context. Detection
 * consent, held by one or more packages, turns monitoring on. Place updates, deletion, the
 * location service's ready broadcast and emergency state changes add, remove or restart monitors.
 * Each helper idles the main looper, so every assertion sees the work the previous step posted.
 */
package com.samsung.android.intelligenceservice.useranalysis.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.samsung.android.intelligenceservice.useranalysis.Host;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract.PrivacyManager.PrivacyItem;
import com.sec.android.emergencymode.EmergencyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Place detection: monitored places get fences through the sec_location service, and fence
 * transitions become PLACE_PROXIMITY_CHANGED broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceDetectionTest {
    /**
     * A plain caller with read and write permission, not the service package.
     */
    private static final String APP = "com.example.places";
    /**
     * Holds read permission only, yet its detection consent still keeps monitors alive.
     */
    private static final String OTHER_APP = "com.example.other";
    private static final String ACTION_PROXIMITY =
            "com.samsung.android.internal.intelligence.useranalysis.action.PLACE_PROXIMITY_CHANGED";
    private static final double LAT = 37.0;
    private static final double LON = 127.0;
    // about 78 m north: inside the 100 m fence of a place with radius 50, outside radius 50
    private static final double LAT_INSIDE = 37.0007;
    // about 150 m north: outside the fence
    private static final double LAT_OUTSIDE = 37.00135;

    @Before
    public void setUp() {
        Host.registerSecLocation();
        Host.installPackage(APP, "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE",
                "com.samsung.android.internal.intelligence.useranalysis.permission.WRITE_PLACE");
        Host.installPackage(OTHER_APP, "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE");
        Host.idle();
    }

    @Test
    public void monitoredPlaceReportsEnterAndExit() throws Exception {
        setDetectionConsent(APP, true);
        long id = insertPlace();

        // Method 1 is the geofence, the only monitor for a location_type 1 place.
        assertEquals(Arrays.asList(1), monitoredMethods(id));

        // A fix inside followed by a fix outside gives an enter followed by an exit.
        fix(LAT_INSIDE);
        fix(LAT_OUTSIDE);

        List<Intent> sent = proximityBroadcasts();
        assertEquals(2, sent.size());
        Intent enter = sent.get(0);
        assertEquals("com.samsung.android.providers.context", enter.getPackage());
        assertEquals("Gym", enter.getStringExtra("name"));
        assertEquals(0, enter.getIntExtra("category", -1));
        assertEquals(ContentUris.withAppendedId(PlaceContract.Place.CONTENT_URI, id).toString(),
                enter.getStringExtra("uri"));
        // proximity_type 1 marks the enter and 2 the exit; location_method names the geofence that
        // fired.
        assertEquals(1, enter.getIntExtra("proximity_type", 0));
        assertEquals(1, enter.getIntExtra("location_method", 0));
        assertEquals(2, sent.get(1).getIntExtra("proximity_type", 0));
    }

    @Test
    public void updatesAndDeletionChangeTheMonitors() throws Exception {
        setDetectionConsent(APP, true);
        long id = insertPlace();
        fix(LAT_INSIDE);
        Uri uri = ContentUris.withAppendedId(PlaceContract.Place.CONTENT_URI, id);

        // adding Wi-Fi keeps the geofence and adds a Wi-Fi monitor
        ContentValues values = new ContentValues();
        values.put("location_type", 3);
        values.put("wifi_bssid", "00:11:22:33:44:55");
        update(uri, values);
        assertEquals(Arrays.asList(1, 2), monitoredMethods(id));
        // Adding a monitor sends no new transition.
        assertEquals(1, proximityBroadcasts().size());

        // monitoring off removes both; the user was inside, so an exit is sent
        values = new ContentValues();
        values.put("monitoring_status", 0);
        update(uri, values);
        assertEquals(Arrays.asList(), monitoredMethods(id));
        assertEquals(2, proximityBroadcasts().size());
        assertEquals(2, proximityBroadcasts().get(1).getIntExtra("proximity_type", 0));

        values = new ContentValues();
        values.put("monitoring_status", 1);
        update(uri, values);
        // Turning monitoring back on recreates both monitors from the stored place.
        assertEquals(Arrays.asList(1, 2), monitoredMethods(id));

        // Deleting the place removes its id_map rows.
        Host.app().getContentResolver().delete(uri, null, null);
        Host.idle();
        assertEquals(Arrays.asList(), monitoredMethods(id));
    }

    @Test
    public void detectionConsentAddsAndRemovesAllMonitors() throws Exception {
        // The place is inserted before any consent: it is stored but gets no monitor, and a fix
        // inside sends nothing.
        long id = insertPlace();
        fix(LAT_INSIDE);
        assertEquals(Arrays.asList(), monitoredMethods(id));
        assertEquals(0, proximityBroadcasts().size());

        setDetectionConsent(APP, true);
        setDetectionConsent(OTHER_APP, true);
        assertEquals(Arrays.asList(1), monitoredMethods(id));
        // Once monitors exist, the first fix inside enters.
        fix(LAT_INSIDE);
        assertEquals(1, proximityBroadcasts().size());

        // one consent left keeps the monitors; withdrawing the last removes them
        setDetectionConsent(APP, false);
        assertEquals(Arrays.asList(1), monitoredMethods(id));
        setDetectionConsent(OTHER_APP, false);
        assertEquals(Arrays.asList(), monitoredMethods(id));
        // With no fence left, moving outside sends no exit.
        fix(LAT_OUTSIDE);
        assertEquals(1, proximityBroadcasts().size());
    }

    @Test
    public void serviceReadyAndEndOfEmergencyRestartMonitors() throws Exception {
        setDetectionConsent(APP, true);
        insertPlace();
        fix(LAT_INSIDE);
        // A second fix inside the same fence sends no repeat enter.
        fix(LAT_INSIDE);
        assertEquals(1, proximityBroadcasts().size());

        // a restarted fence starts outside, so the next fix inside enters again
        Host.app().sendBroadcast(new Intent("com.samsung.location.SERVICE_READY"));
        Host.idle();
        fix(LAT_INSIDE);
        assertEquals(2, proximityBroadcasts().size());

        // With reason 1, the next fix inside adds no broadcast.
        Host.app().sendBroadcast(emergencyStateChanged(1));
        Host.idle();
        fix(LAT_INSIDE);
        assertEquals(2, proximityBroadcasts().size());

        // Reason 5 restarts the fence, so the fix inside enters again.
        Host.app().sendBroadcast(emergencyStateChanged(5));
        Host.idle();
        fix(LAT_INSIDE);
        assertEquals(3, proximityBroadcasts().size());
    }

    private static Intent emergencyStateChanged(int reason) {
        return new Intent(EmergencyManager.ACTION_EMERGENCY_STATE_CHANGED).putExtra("reason", reason);
    }

    /**
     * Sets or withdraws detection consent as the given package, asserts that the call reports
     * success, and lets the resulting monitor work run.
     */
    private static void setDetectionConsent(String packageName, boolean consent) throws Exception {
        Host.provider(packageName);
        PrivacyItem[] items = { PrivacyItem.PLACE_DETECTION };
        assertTrue(consent
                ? PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(), items)
                : PlaceContract.PrivacyManager.unsetPrivacyConsent(Host.app(), items));
        Host.idle();
    }

    /** A user-defined geo place with radius 50 and monitoring on, inserted by APP. */
    private static long insertPlace() {
        // APP stays the calling package after this helper until another helper switches it.
        Host.provider(APP);
        ContentValues values = new ContentValues();
        values.put("type", 1);
        values.put("name", "Gym");
        values.put("category", 0);
        values.put("location_type", 1);
        values.put("monitoring_status", 1);
        values.put("latitude", LAT);
        values.put("longitude", LON);
        values.put("radius", 50);
        Uri uri = Host.app().getContentResolver().insert(PlaceContract.Place.CONTENT_URI, values);
        Host.idle();
        // parseId takes the row id from the returned URI; a null URI from a refused insert throws
        // here.
        return ContentUris.parseId(uri);
    }

    private static void update(Uri uri, ContentValues values) {
        Host.app().getContentResolver().update(uri, values, null, null);
        Host.idle();
    }

    /**
     * Feeds one GPS fix at the given latitude and the place's longitude, stamped with the current
     * time, through the shadow LocationManager. It then idles so the fence check and any broadcast
     * happen before returning.
     */
    private static void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LON);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        Host.idle();
    }

    /**
     * Every proximity broadcast sent so far in the test, in order; the count keeps growing across
     * a test and is never reset.
     */
    private static List<Intent> proximityBroadcasts() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (ACTION_PROXIMITY.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** The location methods PlaceDetection.db's id map holds for the place. */
    private static List<Integer> monitoredMethods(long placeId) {
        List<Integer> methods = new ArrayList<>();
        // Reads the detection database directly; before the file exists there are no monitors.
        File file = Host.app().getDatabasePath("PlaceDetection.db");
        if (file.exists()) {
            // Sorted by method so that lists such as [1, 2] compare in a fixed order.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT location_method FROM id_map WHERE place_id = ?"
                         + " ORDER BY location_method", new String[] {String.valueOf(placeId)})) {
                while (cursor.moveToNext()) {
                    methods.add(cursor.getInt(0));
                }
            }
        }
        return methods;
    }
}
