/*
 * Exercises the place provider the way other packages reach it through a ContentResolver. It
 * covers insert, query, update, delete and getType with their notifications and broadcasts, the
 * columns an insert needs, and who may set a place's provider. It also covers how predicted places
 * (type 3) are guarded and shown, the selection and URI checks, and the call methods behind
 * PlaceContract.PrivacyManager. setUp installs CALLER with read and write permission, and each
 * test picks the calling package with Host.provider before the calls it makes as that package.
 */
package com.samsung.android.intelligenceservice.useranalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract.PrivacyManager.PrivacyItem;
import com.samsung.android.intelligenceservice.useranalysis.PlaceProvider.PlaceColumnEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The places in the provider, as other apps reach them through a ContentResolver, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaceProviderTest {
    private static final String APP = PlaceProvider.PACKAGE_NAME_INTELLIGENCE_SERVICE;
    private static final String CALLER = "com.example.places";
    private static final Uri PLACES = PlaceContract.Place.CONTENT_URI;

    /**
     * All place calls go through the app's resolver; the calling package the provider sees is
     * whichever one Host.provider last set.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Host.registerSecLocation();
        Host.installPackage(CALLER, PlaceProvider.PERMISSION_READ_PLACE, PlaceProvider.PERMISSION_WRITE_PLACE);
        resolver = Host.app().getContentResolver();
    }

    @Test
    public void placesAreInsertedQueriedUpdatedAndDeletedWithNotifications() {
        // Collects every local broadcast for the three place-change actions in delivery order, so
        // the test can compare them with the system-wide ones.
        List<Intent> local = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PlaceContract.Intent.USER_DEFINED_PLACE_CHANGED);
        filter.addAction(PlaceContract.Intent.APP_PROVIDED_PLACE_CHANGED);
        filter.addAction(PlaceContract.Intent.SYSTEM_PREDICTED_PLACE_CHANGED);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, filter);
        Host.provider(CALLER);

        // Type 1 and type 2 places, which the broadcasts below report as USER_DEFINED and
        // APP_PROVIDED.
        Uri gym = resolver.insert(PLACES, place(1, "Gym"));
        Uri shop = resolver.insert(PLACES, place(2, "Shop"));
        // The provider column is filled with the calling package and radius comes from place(),
        // giving "<id> com.example.places 150".
        try (Cursor cursor = resolver.query(PLACES, new String[] {"_id", "provider", "radius"},
                "name=?", new String[] {"Gym"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(gym.getLastPathSegment() + " " + CALLER + " 150",
                    cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
        }
        assertEquals(1, count(shop));
        // Changes location_type from 1 to 3; the update broadcast reports both the old and the new
        // value.
        ContentValues change = new ContentValues();
        change.put("name", "Pool");
        change.put("location_type", 3);
        assertEquals(1, resolver.update(gym, change, null, null));
        assertEquals(1, resolver.delete(shop, null, null));
        assertEquals(PlaceContract.Place.CONTENT_TYPE, resolver.getType(PLACES));
        assertEquals(PlaceContract.Place.CONTENT_ITEM_TYPE, resolver.getType(gym));
        // Only the service package may insert a type 3 place, which is reported as
        // SYSTEM_PREDICTED.
        Host.provider(APP);
        Uri home = resolver.insert(PLACES, place(3, "Home"));
        // LocalBroadcastManager delivers through the main looper, so local stays empty until idle
        // runs.
        Host.idle();

        List<Uri> notified = new ArrayList<>();
        // Each change notifies the URI of the single place it touched, in call order: two inserts,
        // the update, the delete, then the predicted insert.
        for (ShadowContentResolver.NotifiedUri notifiedUri : shadowOf(resolver).getNotifiedUris()) {
            notified.add(notifiedUri.uri);
        }
        assertEquals(Arrays.asList(gym, shop, gym, shop, home), notified);
        List<String> expected = Arrays.asList("USER_DEFINED insert", "APP_PROVIDED insert",
                "USER_DEFINED update", "APP_PROVIDED delete", "SYSTEM_PREDICTED insert");
        assertEquals(expected, summaries(local));
        // System-wide, a predicted place goes only to the packages consented to prediction.
        List<Intent> sent = new ArrayList<>(shadowOf(Host.app()).getBroadcastIntents());
        // Keeps only the place-change actions other than the predicted one, so the system-wide
        // list should match the first four local summaries.
        sent.removeIf(intent -> !filter.hasAction(intent.getAction())
                || intent.getAction().equals(PlaceContract.Intent.SYSTEM_PREDICTED_PLACE_CHANGED));
        assertEquals(expected.subList(0, 4), summaries(sent));
        // local.get(2) is the update broadcast. Its EXTRA_DATA list holds the changed place as a
        // Bundle with the new name, the new location_type and the old one under OLD_LOCATION_TYPE.
        Bundle updated = local.get(2).<Bundle>getParcelableArrayListExtra(PlaceContract.Intent.EXTRA_DATA).get(0);
        assertEquals("Pool", updated.getString("name"));
        assertEquals(1, updated.getInt(PlaceProvider.OLD_LOCATION_TYPE));
        assertEquals(3, updated.getInt("location_type"));
        // CHANGED_BIT_SET holds one bit per changed column at its PlaceColumnEnum ordinal, plus
        // the MAX bit; changing name and location_type therefore sets three bits in all.
        assertEquals((1L << PlaceColumnEnum.NAME.ordinal()) | (1L << PlaceColumnEnum.LOCATION_TYPE.ordinal())
                | (1L << PlaceColumnEnum.MAX.ordinal()), updated.getLong(PlaceProvider.CHANGED_BIT_SET));
    }

    @Test
    public void insertNeedsItsColumnsAndOnlyTheAppAndLauncherSetProvider() {
        Host.provider(CALLER);
        // Leaving out any one of these five columns makes insert return null instead of a URI.
        for (String column : new String[] {"type", "name", "category", "location_type", "monitoring_status"}) {
            ContentValues values = place(1, "Gym");
            values.remove(column);
            assertNull(column, resolver.insert(PLACES, values));
        }
        // CALLER may not name another package as provider: the insert returns null, and an update
        // of that column alone changes no row.
        ContentValues foreign = place(1, "Gym");
        foreign.put("provider", "com.example.other");
        assertNull(resolver.insert(PLACES, foreign));
        Uri gym = resolver.insert(PLACES, place(1, "Gym"));
        ContentValues provider = new ContentValues();
        provider.put("provider", "com.example.other");
        assertEquals(0, resolver.update(gym, provider, null, null));
        assertEquals(CALLER, providerOf(gym));

        // The launcher and the service package may store any provider value they pass.
        for (String trusted : new String[] {"com.sec.android.app.launcher", APP}) {
            Host.provider(trusted);
            ContentValues values = place(1, "Gym");
            values.put("provider", "com.example.other");
            assertEquals("com.example.other", providerOf(resolver.insert(PLACES, values)));
        }
    }

    @Test
    public void predictedPlacesAreTheAppsAndShownOnlyWithPredictionConsent() throws Exception {
        // A second package is used, so that what it sees of predicted places depends on its own
        // consent and not on CALLER's.
        String reader = "com.example.reader";
        Host.installPackage(reader, PlaceProvider.PERMISSION_READ_PLACE, PlaceProvider.PERMISSION_WRITE_PLACE);
        Host.provider(reader);
        // An outside caller can neither insert a predicted place nor turn its own place into one
        // by update.
        assertNull(resolver.insert(PLACES, place(3, "Home")));
        Uri gym = resolver.insert(PLACES, place(1, "Gym"));
        ContentValues predicted = new ContentValues();
        predicted.put("type", 3);
        assertThrows(IllegalArgumentException.class, () -> resolver.update(gym, predicted, null, null));

        // The app itself is always consented: it sees its predicted place.
        Host.provider(APP);
        Uri home = resolver.insert(PLACES, place(3, "Home"));
        assertEquals(1, count(home));

        Host.provider(reader);
        // Without prediction consent, the predicted place is hidden from reader. Once reader
        // consents, the place shows, but reader still cannot rename or delete it: both calls
        // report zero rows.
        assertEquals(0, count(home));
        assertTrue(PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(),
                new PrivacyItem[] {PrivacyItem.PLACE_PREDICTION}));
        assertEquals(1, count(home));
        ContentValues rename = new ContentValues();
        rename.put("name", "Mine");
        assertEquals(0, resolver.update(home, rename, null, null));
        assertEquals(0, resolver.delete(PLACES, "type=3", null));
        assertEquals(1, count(home));
    }

    @Test
    public void selectionMustBeSelfContainedAndUriKnown() {
        PlaceProvider provider = Host.provider(CALLER);
        // Each selection leaves a quote or bracket without its pair, and each is refused with
        // IllegalArgumentException.
        for (String selection : new String[] {"name='Gym", "(type=1", "type=1)", "[name=1"}) {
            assertThrows(selection, IllegalArgumentException.class,
                    () -> resolver.query(PLACES, null, selection, null, null));
        }
        // A path under the authority that the provider does not match.
        Uri unknown = Uri.withAppendedPath(PlaceContract.AUTHORITY_URI, "user");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, place(1, "Pool"), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
        // A resolver answers null for a type that its provider fails to give.
        assertThrows(UnsupportedOperationException.class, () -> provider.getType(unknown));
    }

    @Test
    public void callNeedsReadPermissionConsentKnownMethodAndKnownItems() throws Exception {
        // This package was never installed, so it holds no READ_PLACE permission and the call
        // throws SecurityException.
        Host.provider("com.example.stranger");
        assertThrows(SecurityException.class, () -> PlaceContract.PrivacyManager.isPrivacyConsentAcquired(
                Host.app(), PrivacyItem.PLACE_PREDICTION));

        PlaceProvider provider = Host.provider(CALLER);
        // Empty item arrays are refused on both set and unset.
        assertThrows(IllegalArgumentException.class, () -> PlaceContract.PrivacyManager.setPrivacyConsent(
                Host.app(), new PrivacyItem[0]));
        assertThrows(IllegalArgumentException.class, () -> PlaceContract.PrivacyManager.unsetPrivacyConsent(
                Host.app(), new PrivacyItem[0]));
        // Only privacy items 1 and 2 exist; a list holding another one changes nothing.
        assertThrows(IllegalArgumentException.class, () -> provider.call("setUserConsent", null, items(1, 3)));
        assertThrows(IllegalArgumentException.class, () -> provider.call("unsetUserConsent", null, items(0)));
        // None of the refused calls left any consent behind.
        assertFalse(PlaceContract.PrivacyManager.isPrivacyConsentAcquired(Host.app(), PrivacyItem.PLACE_PREDICTION));
        // Without prediction consent, feedback calls throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> PlaceContract.PredictionManager.clearUserFeedback(
                Host.app(), 1));

        assertTrue(PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(),
                new PrivacyItem[] {PrivacyItem.PLACE_PREDICTION}));
        // Once consent is held, an unknown method name throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> provider.call("setConsent", null, null));
    }

    /** A place as other apps give it; the other tests of the package use it too. */
    static ContentValues place(int type, String name) {
        // Fills every column an insert requires plus a location; radius 150 is the value the query
        // and dump tests expect back.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("name", name);
        values.put("category", 0);
        values.put("location_type", 1);
        values.put("monitoring_status", 0);
        values.put("latitude", 37.5);
        values.put("longitude", 127.0);
        values.put("radius", 150);
        return values;
    }

    /**
     * Wraps raw privacy item numbers under privacy_items, the form the call methods read, so
     * values the enum cannot express can still be sent.
     */
    private static Bundle items(Integer... items) {
        Bundle extras = new Bundle();
        extras.putIntegerArrayList("privacy_items", new ArrayList<>(Arrays.asList(items)));
        return extras;
    }

    /**
     * Reads the provider column of the place's first row; the place must be visible, or getString
     * on the empty cursor fails.
     */
    private String providerOf(Uri place) {
        try (Cursor cursor = resolver.query(place, new String[] {"provider"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Counts the rows the current caller can see for the URI: zero for a hidden or deleted place.
     */
    private int count(Uri place) {
        try (Cursor cursor = resolver.query(place, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Reduces each intent to the middle part of its action plus its operation. For example, an
     * action ending in .USER_DEFINED_PLACE_CHANGED with operation insert becomes "USER_DEFINED
     * insert".
     */
    private static List<String> summaries(List<Intent> intents) {
        List<String> summaries = new ArrayList<>();
        for (Intent intent : intents) {
            summaries.add(intent.getAction().replaceAll(".*\\.(\\w+)_PLACE_CHANGED", "$1") + " "
                    + intent.getStringExtra(PlaceContract.Intent.EXTRA_OPERATION));
        }
        return summaries;
    }
}
