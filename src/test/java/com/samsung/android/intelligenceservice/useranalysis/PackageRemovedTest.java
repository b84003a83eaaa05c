/*
 * Checks how the package-removed broadcast treats per-package prediction consent and enabled
 * prediction categories. Two packages each gain consent and category 1 while they are the calling
 * package. A removal flagged as replacing leaves REMOVED's state alone, while a plain removal
 * clears it and keeps KEPT's. Host.provider switches the caller, so each check reads the state of
 * whichever package was set last.
 */
package com.samsung.android.intelligenceservice.useranalysis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract.PrivacyManager.PrivacyItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A removed package's consent and prediction categories are cleaned; a replaced one keeps them. */
@RunWith(RobolectricTestRunner.class)
public class PackageRemovedTest {
    private static final String REMOVED = "com.example.removed";
    private static final String KEPT = "com.example.kept";

    @Test
    public void removalCleansConsentAndCategoriesUnlessReplacing() throws Exception {
        Host.registerSecLocation();
        // Host.provider must run before each consent call, since consent and categories are stored
        // for the calling package; the loop ends with REMOVED as the caller.
        for (String pkg : new String[] {KEPT, REMOVED}) {
            Host.installPackage(pkg, PlaceProvider.PERMISSION_READ_PLACE, Manifest.permission.ACCESS_FINE_LOCATION);
            Host.provider(pkg);
            assertTrue(PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(),
                    new PrivacyItem[] {PrivacyItem.PLACE_PREDICTION}));
            PlaceContract.PredictionManager.addPlaceCategoryToPredict(Host.app(), new int[] {1});
        }
        Host.idle();

        removePackage(REMOVED, true);
        // REMOVED is still the caller here, so this shows the replacing removal kept its consent
        // and its category line.
        assertTrue(predictionConsented());
        assertTrue(categories().contains(REMOVED + " 1\n"));

        removePackage(REMOVED, false);
        assertFalse(predictionConsented());
        // Neither REMOVED's consent nor any of its category lines remain after the plain removal.
        assertFalse(categories().contains(REMOVED));
        // Switching back to KEPT shows that the plain removal touched only REMOVED's entries.
        Host.provider(KEPT);
        assertTrue(predictionConsented());
        assertTrue(categories().contains(KEPT + " 1\n"));
    }

    /**
     * The package name travels in the data URI, and EXTRA_REPLACING tells an update from an
     * uninstall; idle delivers the broadcast before returning.
     */
    private static void removePackage(String pkg, boolean replacing) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        // Robolectric registers a manifest receiver with its actions only, and such a filter never
        // matches a "package:" data URI; so the intent names the receiver the manifest routes it to.
        intent.setClass(Host.app(), UserAnalysisBroadcastReceiver.class);
        Host.app().sendBroadcast(intent);
        Host.idle();
    }

    private static boolean predictionConsented() throws Exception {
        return PlaceContract.PrivacyManager.isPrivacyConsentAcquired(Host.app(), PrivacyItem.PLACE_PREDICTION);
    }

    /**
     * Slices the dump between the enabled-category and wrong-places headings, which leaves one
     * line per package and category, such as "com.example.kept 1". If either heading is absent,
     * indexOf gives -1 and substring throws.
     */
    private static String categories() {
        String dump = Host.dump();
        return dump.substring(dump.indexOf("enabled category:"), dump.indexOf("wrong places:"));
    }
}
