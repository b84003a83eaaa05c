package com.samsung.android.intelligenceservice.useranalysis;

import static org.junit.Assert.assertThrows;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract.PrivacyManager.PrivacyItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** On a user build the prediction DB is neither imported nor exported. */
@RunWith(RobolectricTestRunner.class)
public class UserBuildTest {
    private static final String CALLER = "com.example.user";

    @Test
    public void importAndExportAreRefused() throws Exception {
        // PlaceProvider reads the build type when its class loads: on its first use, below.
        ShadowSystemProperties.override("ro.build.type", "user");
        Host.installPackage(CALLER, PlaceProvider.PERMISSION_READ_PLACE);
        PlaceProvider provider = Host.provider(CALLER);
        PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(), new PrivacyItem[] {PrivacyItem.PLACE_PREDICTION});

        assertThrows(UnsupportedOperationException.class,
                () -> provider.call("importPredictionDb", "/data/prediction.db", null));
        assertThrows(UnsupportedOperationException.class,
                () -> provider.call("exportPredictionDb", "/data/prediction.db", null));
    }
}
