package com.samsung.android.intelligenceservice.useranalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The first BOOT_COMPLETED restores the places of the old MyPlace provider. */
@RunWith(RobolectricTestRunner.class)
public class BootRestoreTest {
    private final Application app = Host.app();

    /** The old MyPlace provider, another app's: its places as rows the test makes. */
    public static class OldPlaceProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test reads the counts
         * through the class.
         */
        static int sQueries;
        static int sDeletes;
        /**
         * query ignores projection and selection and hands back this whole cursor.
         */
        final MatrixCursor mRows = new MatrixCursor(new String[] {"_id", "type", "name",
                "category", "location_type", "address", "latitude", "longitude", "radius",
                "wifi_name", "wifi_bssid", "bluetooth_name", "bluetooth_mac_address",
                "monitoring_status", "provider", "extra_data"});

        @Override
        public boolean onCreate() {
            // Fills the existing Home place: expected "0 Home 1 37.0 Main St".
            mRows.addRow(new Object[] {0, 1, "Home", 1, 1, "Main St", 37.0, 127.0, 150, null, null,
                    null, null, 1, "com.android.settings", new byte[0]});
            // The expected table still shows Work as "1 Work 0 null", with no latitude.
            mRows.addRow(new Object[] {1, 1, "Work", 2, 0, "", 0, 0, 0, null, null, null, null, 0,
                    "com.android.settings", new byte[0]});
            // Old _id 5 becomes place 3, after Home, Work and Car (0 to 2), so old ids are not
            // kept.
            mRows.addRow(new Object[] {5, 1, "Gym", 0, 2, "", 0, 0, 0, "gym", "00:aa:bb:cc:dd:ee",
                    null, null, 1, "com.android.settings", new byte[0]});
            // The expected tables never contain Shop.
            mRows.addRow(new Object[] {6, 2, "Shop", 0, 1, "", 36.0, 126.0, 100, null, null, null,
                    null, 0, "com.example.shop", new byte[0]});
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            sQueries++;
            return mRows;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            sDeletes++;
            // Reports every row deleted but removes none, so the count is the only trace.
            return mRows.getCount();
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The old provider with a Wi-Fi place that has no address, which the place table refuses. */
    public static class OldPlaceProviderWithoutAddress extends OldPlaceProvider {
        @Override
        public boolean onCreate() {
            // Adds the four base rows first; Cafe comes fifth with a null address.
            super.onCreate();
            mRows.addRow(new Object[] {7, 1, "Cafe", 0, 2, null, 0, 0, 0, "cafe", "00:aa:bb:cc:dd:ff",
                    null, null, 1, "com.android.settings", new byte[0]});
            return true;
        }
    }

    @Before
    public void setUp() {
        // Statics outlive a test, so each test starts from zero.
        OldPlaceProvider.sQueries = OldPlaceProvider.sDeletes = 0;
        Host.registerSecLocation();
        // Runs what the application's start posted to the main looper before any boot is sent.
        Host.idle();
        Host.provider(app.getPackageName()); // the app's own calls
    }

    @Test
    public void firstBootCopiesUserPlacesOnce() {
        Robolectric.setupContentProvider(OldPlaceProvider.class,
                "com.samsung.android.internal.intelligence.useranalysis.old");
        boot();

        assertEquals("0 Home 1 37.0 Main St|1 Work 0 null |2 Car 0 null |3 Gym 2 0.0 |", places());
        assertEquals(1, OldPlaceProvider.sDeletes);
        assertTrue(app.getSharedPreferences("myplace_pref", 0).getBoolean("restore_status", false));
        assertTrue(recentEvents().contains("restore: MyPlaceDb does exist? true"));

        // A second boot must neither query nor delete again, so the restore runs only once.
        boot();
        assertEquals(1, OldPlaceProvider.sQueries);
        assertEquals(1, OldPlaceProvider.sDeletes);
    }

    @Test
    public void oldPlacesStayWhenOneIsNotCopied() {
        Robolectric.setupContentProvider(OldPlaceProviderWithoutAddress.class,
                "com.samsung.android.internal.intelligence.useranalysis.old");
        boot();

        // Cafe is refused, yet the other places are still copied.
        assertEquals("0 Home 1 37.0 Main St|1 Work 0 null |2 Car 0 null |3 Gym 2 0.0 |", places());
        // With one place not copied, the old provider's rows are not deleted.
        assertEquals(0, OldPlaceProvider.sDeletes);
    }

    @Test
    public void bootWithoutOldProviderChangesNothing() {
        boot();
        // Only the three built-in places, with no locations.
        assertEquals("0 Home 0 null |1 Work 0 null |2 Car 0 null |", places());
        assertTrue(recentEvents().contains("restore: MyPlaceDb does exist? false"));
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast's receiver runs only when the main looper idles.
        Host.idle();
    }

    /** _id, name, location_type, latitude and address of each place. */
    private String places() {
        StringBuilder sb = new StringBuilder();
        Cursor c = app.getContentResolver().query(PlaceContract.Place.CONTENT_URI, new String[] {
                "_id", "name", "location_type", "latitude", "address"}, null, null, "_id");
        while (c.moveToNext()) {
            // The ternary's type is Double, so a NULL latitude prints as "null" and 37 as "37.0".
            sb.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2))
                    .append(' ').append(c.isNull(3) ? null : c.getDouble(3)).append(' ')
                    .append(c.getString(4)).append('|');
        }
        c.close();
        return sb.toString();
    }

    private String recentEvents() {
        StringWriter events = new StringWriter();
        // The restore's log lines show up in this dump.
        DumpLog.dump(app, new PrintWriter(events));
        return events.toString();
    }
}
