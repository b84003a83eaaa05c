/*
 * Builds a plain SQLite database of four weeks of behavior and Bluetooth log rows, imports it
 * through PlaceProvider's call interface as a consenting caller, and checks the predicted places
 * (type=3) by query and by dump, the export round trip and the rules of ClusterEngine and
 * ClusterManager. consentedCaller must run before importDb, which switches the provider's identity
 * to the app while the main looper runs the import's work and then back to CALLER. buildImportDb,
 * consentedCaller and importDb are package-visible, so PredictionDbThresholdTest shares them.
 */
package com.samsung.android.placedetection.connection.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.intelligenceservice.useranalysis.Host;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.PlaceProvider;
import com.samsung.android.placedetection.common.util.Time;
import com.samsung.android.placedetection.connection.bluetooth.BTLogModel;
import com.samsung.android.placedetection.connection.database.model.DBTable_BT_Log;
import com.samsung.android.placedetection.connection.database.model.DBTable_Logging;
import com.samsung.android.placedetection.connection.engine.ClusterEngine;
import com.samsung.android.placedetection.engine.cluster.ClusterData;
import com.samsung.android.placedetection.engine.cluster.ClusterManager;
import com.samsung.android.placedetection.engine.cluster.ClusterResource;
import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;
import com.samsung.android.placedetection.motion.detection.BehaviorModel;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Import and export of the prediction DB (on this host's eng build), and the clustering rules the
 * predicted places rest on. The library's DatabaseManager keeps the first Context of the process
 * while each test has its own data folder, so a class imports in one test only.
 */
@RunWith(RobolectricTestRunner.class)
public class PredictionDbTest {
    /**
     * Package both installed with the place permissions and used as the provider's calling
     * identity.
     */
    static final String CALLER = "com.example.places";
    /**
     * HOME and WORK lie 0.01° of latitude and 0.02° of longitude apart, far enough to form
     * separate clusters; AWAY lies further out.
     */
    static final double[] HOME = {37.2600, 127.0300};
    static final double[] WORK = {37.2700, 127.0500};
    static final double[] AWAY = {37.3000, 127.1000};
    /**
     * One hour in milliseconds; every time in the rows is built from it.
     */
    static final long HOUR = 3600000L;

    @Test
    public void importWritesPredictedPlacesOnceAndExportGivesBackTheRows() throws Exception {
        // No away nights or workdays, and a car log on the last 4 days.
        String path = buildImportDb("import.db", 0, 0, 4);
        PlaceProvider provider = consentedCaller();
        // Importing the same file twice must still yield one row per predicted place: the query
        // below expects exactly 3.
        importDb(provider, path);
        importDb(provider, path);

        // Ordered by category, so the cursor gives home (1), work (2) and the car place (3) in
        // turn.
        Cursor places = provider.query(PlaceContract.Place.CONTENT_URI, new String[] {"category", "latitude",
                "longitude", "bluetooth_name", "bluetooth_mac_address"}, "type=3", null, "category");
        assertEquals(3, places.getCount());
        places.moveToNext();
        assertEquals(1, places.getInt(0));
        assertEquals(HOME[0], places.getDouble(1), 0.001);
        assertEquals(HOME[1], places.getDouble(2), 0.001);
        places.moveToNext();
        assertEquals(2, places.getInt(0));
        assertEquals(WORK[0], places.getDouble(1), 0.001);
        assertEquals(WORK[1], places.getDouble(2), 0.001);
        places.moveToNext();
        assertEquals(3, places.getInt(0));
        assertEquals("My Car", places.getString(3));
        assertEquals("00:11:22:33:44:55", places.getString(4));
        places.close();
        StringWriter dump = new StringWriter();
        provider.dump(null, new PrintWriter(dump), new String[0]);
        // Each predicted place shows in the dump as type 3 and its category; the car place's next
        // value is 4 where home and work show 1.
        assertTrue(dump.toString().contains(", 3, 1, 1, "));
        assertTrue(dump.toString().contains(", 3, 2, 1, "));
        assertTrue(dump.toString().contains(", 3, 3, 4, "));
        // The dump holds only the first part of the Bluetooth name and MAC address ("My",
        // "00:11").
        assertTrue(dump.toString().contains(", My, 00:11, "));

        // An empty path is rejected before any import work starts.
        assertThrows(IllegalArgumentException.class, () -> provider.call("importPredictionDb", "", null));
        // a file that is not a database leaves the library's rows as they were
        File notDb = new File(Host.app().getFilesDir(), "notes.txt");
        Files.write(notDb.toPath(), "not a database".getBytes());
        importDb(provider, notDb.getPath());

        // The export target lies in a folder that does not exist yet.
        File exported = new File(Host.app().getFilesDir(), "export/prediction.db");
        provider.call("exportPredictionDb", exported.getPath(), null);
        // The export runs on the main looper, so it must finish before the file is read.
        Host.idle();
        // times opens the export without a password, so this also shows the export is a plain
        // database holding the imported rows.
        assertEquals(times(path), times(exported.getPath()));

        // a stored cluster is found again by its id: home updated with work's data is home no more
        DatabaseManager clusters = DatabaseManager.getInstance(Host.app());
        // get(0) relies on the import having stored at least one HOME cluster.
        ClusterData home = clusters.getClusterData(ClusterPlaceType.HOME).get(0);
        home.setBlobUserData(clusters.getClusterData(ClusterPlaceType.WORK).get(0).getBlobUserData());
        clusters.updateClusterData(home);
        assertEquals(0, clusters.getClusterData(ClusterPlaceType.HOME).size());
    }

    @Test
    public void staysAreCappedAtThirtyMinutesAfterAMove() {
        // Start of yesterday, so every time below lies in the past.
        long t = Time.timeZeroSet(System.currentTimeMillis()) - 24 * HOUR;
        // 0.0009° of latitude is about 100 m, close enough to count as the same place as HOME.
        double[] near = {HOME[0] + 0.0009, HOME[1]};
        // Two fixes at different places: the first stay is cut off instead of lasting until the
        // second fix.
        List<ClusterResource> moved = ClusterEngine.getInstance().convertClusterResource(t + 3 * HOUR, null,
                new ArrayList<>(Arrays.asList(row(HOME, t), row(WORK, t + 2 * HOUR))));
        List<ClusterResource> stayed = ClusterEngine.getInstance().convertClusterResource(t + 3 * HOUR, null,
                new ArrayList<>(Arrays.asList(row(HOME, t), row(near, t + 2 * HOUR))));

        // HOME at t then WORK at t+2h: the HOME stay ends at t + 1,800,000 ms (30 minutes), not at
        // t+2h.
        assertEquals(t + 1800000L, moved.get(0).getEndTime());
        // HOME at t then a fix 100 m away at t+2h: still one place, so the first stay runs up to
        // the second fix.
        assertEquals(t + 2 * HOUR, stayed.get(0).getEndTime());
        // the last stay is still open: it ends 30 minutes after its start too
        assertEquals(t + 2 * HOUR + 1800000L, stayed.get(1).getEndTime());
    }

    @Test
    public void aStoredStayThatEndedWithAMoveIsNotCarriedOver() {
        long t = Time.timeZeroSet(System.currentTimeMillis()) - 24 * HOUR;
        // A stored WALK row tagged MOTION_CHANGED at HOME, as left when the user moved off.
        BehaviorModel left = new BehaviorModel(0, "WALK", "gps", "UNKNOWN", HOME[0], HOME[1], 0, 0, 10f, 0, t,
                "MOTION_CHANGED");
        // With only a WORK row in the list, the returned stays must not begin with the stored HOME
        // row.
        List<ClusterResource> stays = ClusterEngine.getInstance().convertClusterResource(t + 3 * HOUR, left,
                new ArrayList<>(Arrays.asList(row(WORK, t + HOUR))));

        assertEquals(1, stays.size());
        assertEquals(WORK[0], stays.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void weekendHoursAreNotCountedAsWork() {
        assertEquals(ClusterPlaceType.WORK, workHoursPlace(false));
        assertNotEquals(ClusterPlaceType.WORK, workHoursPlace(true));
    }

    /** The type of a place visited 9 to 12 and 13 to 18 on the weekend days, or the weekdays, of four weeks. */
    private static ClusterPlaceType workHoursPlace(boolean weekend) {
        // d runs from 27 down to 1, so the days cover the four weeks before today, oldest first.
        ArrayList<ClusterResource> resources = new ArrayList<>();
        long today = Time.timeZeroSet(System.currentTimeMillis());
        for (int d = 27; d >= 1; d--) {
            long day = today - d * 24 * HOUR;
            // Only the weekend days, or only the weekdays, get the two visits of 9–12 and 13–18.
            if (isWeekend(day) == weekend) {
                resources.add(resource(day + 9 * HOUR, day + 12 * HOUR));
                resources.add(resource(day + 13 * HOUR, day + 18 * HOUR));
            }
        }
        // No clusters are passed in, so the single cluster asserted next is made from these
        // resources alone.
        List<ClusterData> clusters = ClusterManager.getInstance().getClusterData(0, resources, new ArrayList<ClusterData>());
        assertEquals(1, clusters.size());
        return clusters.get(0).getPlaceType();
    }

    /**
     * Always at WORK, so all the resources fall into one cluster.
     */
    private static ClusterResource resource(long start, long end) {
        ClusterResource resource = new ClusterResource();
        resource.setLatitude(WORK[0]);
        resource.setLongitude(WORK[1]);
        resource.setStartTime(start);
        resource.setEndTime(end);
        return resource;
    }

    static PlaceProvider consentedCaller() {
        Host.registerSecLocation();
        // Installs the caller with read and write place permissions and fine location.
        Host.installPackage(CALLER, "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE",
                "com.samsung.android.internal.intelligence.useranalysis.permission.WRITE_PLACE",
                Manifest.permission.ACCESS_FINE_LOCATION);
        PlaceProvider provider = Host.provider(CALLER);
        // The value "1" gives consent; without it the queries above would not return predicted
        // places.
        provider.call("setUserConsent", "1", null);
        return provider;
    }

    /** The caller's import, then the app's own work on the main looper (its provider calls come from the app). */
    static void importDb(PlaceProvider provider, String path) {
        // The caller's call only starts the import; the app then does the work.
        provider.call("importPredictionDb", path, null);
        // While idling, the app's own provider calls must be made under its own package.
        Host.provider(Host.app().getPackageName());
        Host.idle();
        // Back to CALLER, so the queries that follow are the caller's.
        Host.provider(CALLER);
    }

    /**
     * Four weeks of stationary rows with fixes, ending yesterday: nights (0 to 8) at HOME, weekday
     * hours 9 to 12 and 13 to 18 at WORK; the last awayNights nights and the last awayWorkdays
     * weekdays' hours at AWAY instead; a car-audio device in VEHICLE on the last carDays days.
     */
    static String buildImportDb(String name, int awayNights, int awayWorkdays, int carDays) {
        // Created under name in the app's database folder; 212 returns that file's path.
        SQLiteDatabase db = new DatabaseOpenHelper_SQLite(Host.app(), name).getWritableDatabase();
        ArrayList<BehaviorModel> rows = new ArrayList<>();
        ArrayList<BTLogModel> car = new ArrayList<>();
        long today = Time.timeZeroSet(System.currentTimeMillis());
        // Counts the weekdays among the 27 days so the countdown at 199 can mark the last ones:
        // with 19 weekdays and awayWorkdays 4, weekdaysLeft falls from 19 to 1, and only the
        // weekdays where it is still 4, 3, 2 or 1 (the last four) go to AWAY.
        int weekdaysLeft = 0;
        for (int d = 1; d <= 27; d++) {
            weekdaysLeft += isWeekend(today - d * 24 * HOUR) ? 0 : 1;
        }
        for (int d = 27; d >= 1; d--) {
            long day = today - d * 24 * HOUR;
            // d falls to 1 (yesterday), so d <= awayNights picks the last awayNights nights.
            double[] night = d <= awayNights ? AWAY : HOME;
            // A fix at 0:00 and one at 8:00 make the night's stay.
            rows.add(row(night, day));
            rows.add(row(night, day + 8 * HOUR));
            if (!isWeekend(day)) {
                double[] work = weekdaysLeft-- <= awayWorkdays ? AWAY : WORK;
                // Start and end of the two work spans, 9–12 and 13–18.
                for (long hour : new long[] {9, 12, 13, 18}) {
                    rows.add(row(work, day + hour * HOUR));
                }
            }
            if (d <= carDays) {
                // A half-hour log from 8:00 to 8:30 in VEHICLE status.
                car.add(new BTLogModel("My Car", "00:11:22:33:44:55", day + 8 * HOUR, day + 8 * HOUR + 1800000L,
                        MotionDetectionStatus.VEHICLE, true, 1056));
            }
        }
        DBTable_Logging.getInstance().insertData(db, rows);
        DBTable_BT_Log.getInstance().insertData(db, car);
        // Closed so the file is complete before the import reads it.
        db.close();
        return Host.app().getDatabasePath(name).getPath();
    }

    private static BehaviorModel row(double[] at, long time) {
        // A stationary GPS fix with accuracy 10, tagged STATUS_CHECK like the periodic rows.
        return new BehaviorModel(0, "STATIONARY", "gps", "UNKNOWN", at[0], at[1], 0, 0, 10f, 0, time, "STATUS_CHECK");
    }

    private static boolean isWeekend(long time) {
        // Uses the default time zone, the same in which the day starts are computed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /** The behavior rows' times of a plain database, opened without a password. */
    private static List<Long> times(String path) {
        // Read-only and without a password: fails unless the file is a plain database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // Sorted by time, so two files with the same rows compare equal whatever their row order.
        Cursor cursor = db.rawQuery("SELECT time FROM behavior ORDER BY time", null);
        List<Long> times = new ArrayList<>();
        while (cursor.moveToNext()) {
            times.add(cursor.getLong(0));
        }
        cursor.close();
        db.close();
        return times;
    }
}
