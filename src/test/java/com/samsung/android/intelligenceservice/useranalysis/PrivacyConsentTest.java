/*
 * Follows one package's consent through detection and prediction. Detection consent alone creates
 * monitors for a monitored place, and withdrawing it removes them. Prediction consent is held
 * separately and per package, and withdrawing it removes the package's enabled categories and
 * clears predicted places. The resolver and predictor sections of the dump show each effect after
 * idle.
 */
package com.samsung.android.intelligenceservice.useranalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract.PrivacyManager.PrivacyItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Consent as other apps send it through PlaceContract.PrivacyManager. The only test of its class:
 * the place detector is a singleton of the process, bound to the first test's app and its monitor
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
    private static final String APP = PlaceProvider.PACKAGE_NAME_INTELLIGENCE_SERVICE;
    private static final String CALLER = "com.example.consent";
    private static final String OTHER = "com.example.other";
    private static final PrivacyItem[] PREDICTION = {PrivacyItem.PLACE_PREDICTION};
    private static final PrivacyItem[] DETECTION = {PrivacyItem.PLACE_DETECTION};

    @Test
    public void consentIsKeptPerPackageAndDrivesDetectionAndPrediction() throws Exception {
        Host.registerSecLocation();
        Host.installPackage(CALLER, PlaceProvider.PERMISSION_READ_PLACE, PlaceProvider.PERMISSION_WRITE_PLACE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Host.installPackage(OTHER, PlaceProvider.PERMISSION_READ_PLACE);
        Host.provider(CALLER);
        ContentResolver resolver = Host.app().getContentResolver();
        // A monitored user-defined place; it gets no monitor until detection consent is given.
        ContentValues home = PlaceProviderTest.place(1, "Home");
        home.put("monitoring_status", 1);
        resolver.insert(PlaceContract.Place.CONTENT_URI, home);
        Host.idle();
        assertEquals("", monitors());

        // Detection consent alone creates the monitor and leaves prediction unset.
        assertTrue(PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(), DETECTION));
        Host.idle();
        assertFalse(monitors().isEmpty());
        assertTrue(acquired(PrivacyItem.PLACE_DETECTION));
        assertFalse(acquired(PrivacyItem.PLACE_PREDICTION));
        assertTrue(PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(), PREDICTION));
        assertTrue(acquired(PrivacyItem.PLACE_DETECTION));
        assertTrue(acquired(PrivacyItem.PLACE_PREDICTION));
        PlaceContract.PredictionManager.addPlaceCategoryToPredict(Host.app(), new int[] {1});
        // OTHER has set nothing, so consent held by CALLER does not show up for it.
        Host.provider(OTHER);
        assertFalse(acquired(PrivacyItem.PLACE_PREDICTION));

        Host.provider(CALLER);
        // Withdrawing detection drops the monitor but keeps prediction consent.
        assertTrue(PlaceContract.PrivacyManager.unsetPrivacyConsent(Host.app(), DETECTION));
        Host.idle();
        assertEquals("", monitors());
        assertFalse(acquired(PrivacyItem.PLACE_DETECTION));
        assertTrue(acquired(PrivacyItem.PLACE_PREDICTION));

        // The service package inserts a predicted place so that its clearing can be checked below.
        Host.provider(APP);
        resolver.insert(PlaceContract.Place.CONTENT_URI, PlaceProviderTest.place(3, "Home"));
        Host.provider(CALLER);
        assertTrue(Host.dump().contains("enabled category:\n" + CALLER + " 1\n"));
        // Withdrawing prediction empties the enabled-category list, which leaves the two headings
        // adjacent in the dump.
        assertTrue(PlaceContract.PrivacyManager.unsetPrivacyConsent(Host.app(), PREDICTION));
        assertTrue(Host.dump().contains("enabled category:\nwrong places:"));
        // The app clears its predicted places through its own resolver, so as itself.
        Host.provider(APP);
        Host.idle();
        // No type 3 row remains once the posted clearing has run.
        try (Cursor cursor = resolver.query(PlaceContract.Place.CONTENT_URI, null, "type=3", null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    /**
     * Asks the provider as whichever package Host.provider set last.
     */
    private static boolean acquired(PrivacyItem item) throws Exception {
        return PlaceContract.PrivacyManager.isPrivacyConsentAcquired(Host.app(), item);
    }

    /**
     * Takes the text between the resolver and predictor headings, trimmed; an empty string means
     * there are no monitor lines.
     */
    private static String monitors() {
        String dump = Host.dump();
        return dump.substring(dump.indexOf("[resolver]") + "[resolver]".length(), dump.indexOf("[predictor]")).trim();
    }
}
