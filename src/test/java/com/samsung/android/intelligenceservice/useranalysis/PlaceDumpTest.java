/*
 * Builds provider state through the public contract calls, then checks each section of the dump:
 * the place rows, the resolver's monitors, the predictor with its enabled categories and wrong
 * places, and the recent-events log. CALLER consents to both detection and prediction, enables
 * category 1 and inserts a monitored place. The service package itself inserts the predicted
 * place, since other callers may not.
 */
package com.samsung.android.intelligenceservice.useranalysis;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract.PrivacyManager.PrivacyItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The provider's dump. The only test of its class: the place detector is a singleton of the
 * process, bound to the first test's app and its monitor database.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceDumpTest {
    private static final String CALLER = "com.example.dump";

    @Test
    public void dumpPrintsPlacesMonitorsPredictorAndRecentEvents() throws Exception {
        Host.registerSecLocation();
        Host.installPackage(CALLER, PlaceProvider.PERMISSION_READ_PLACE, PlaceProvider.PERMISSION_WRITE_PLACE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Host.provider(CALLER);
        assertTrue(PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(),
                new PrivacyItem[] {PrivacyItem.PLACE_PREDICTION, PrivacyItem.PLACE_DETECTION}));
        PlaceContract.PredictionManager.addPlaceCategoryToPredict(Host.app(), new int[] {1});
        ContentValues gym = PlaceProviderTest.place(1, "Gym");
        gym.put("monitoring_status", 1);
        String id = Host.app().getContentResolver().insert(PlaceContract.Place.CONTENT_URI, gym).getLastPathSegment();
        // A type 3 place is accepted only from the service package, so the caller switches before
        // this insert and switches back afterwards.
        Host.provider(PlaceProvider.PACKAGE_NAME_INTELLIGENCE_SERVICE);
        ContentValues home = PlaceProviderTest.place(3, "Home");
        home.put("category", 1);
        Host.app().getContentResolver().insert(PlaceContract.Place.CONTENT_URI, home);
        Host.provider(CALLER);
        PlaceContract.PredictionManager.setUserFeedback(Host.app(), 1, false);
        // The consent, category and feedback calls post work to the main looper, and the dump
        // reflects it only after idle.
        Host.idle();

        String dump = Host.dump();
        // The dump opens with a place of id 0 whose provider is com.android.settings, present
        // before the test inserts anything.
        assertTrue(dump, dump.startsWith("[P]\n0, 1, 1, 0, , 0, (null), (null), (null), (null), 0, com.android.settings\n"));
        // The gym row shows its new id, radius 150 from place() and CALLER as its provider.
        assertTrue(dump, dump.contains("\n" + id + ", 1, 0, 1, , 150, (null), (null), (null), (null), 1, " + CALLER + "\n"));
        // Exactly one monitor line appears, for the gym, followed by a blank line.
        assertTrue(dump, dump.matches("(?s).*\\[resolver\\]\n\\d+, " + id + ", 1, 0\n\n.*"));
        // Adding category 1 started the predictor, and CALLER's category is listed before the
        // wrong-places entries.
        assertTrue(dump, dump.contains("[predictor]\nstart=true\npredicted places:\nenabled category:\n" + CALLER + " 1\n"
                + "wrong places:\nt="));
        assertTrue(dump, dump.contains(", c=1, lt=1, li="));
        // The recent-events log records that addPlaceCategories() started the predictor.
        assertTrue(dump, dump.matches("(?s).*\\[Recent Events\\]\n.*Predictor: service started by addPlaceCategories\\(\\)\n.*"));
    }
}
