package com.samsung.android.intelligenceservice.useranalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract.PrivacyManager.PrivacyItem;
import com.samsung.android.intelligenceservice.useranalysis.util.DumpLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: IntelligenceServiceApplication.onCreate posts its consent check to the main
 * looper, which runs it on the first idle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String CALLER = "com.example.start";
    private static final PrivacyItem[] PREDICTION = {PrivacyItem.PLACE_PREDICTION};

    @Before
    public void setUp() {
        Host.registerSecLocation();
        Host.installPackage(CALLER, PlaceProvider.PERMISSION_READ_PLACE);
    }

    @Test
    public void startWithoutConsentStopsThePredictor() {
        Host.idle();
        assertEquals("Predictor: service is stopped by Application.onCreate", lastEvent());
    }

    @Test
    public void startWithPredictionConsentLetsThePredictorDecide() throws Exception {
        Host.provider(CALLER);
        assertTrue(PlaceContract.PrivacyManager.setPrivacyConsent(Host.app(), PREDICTION));
        Host.idle();
        assertEquals("Predictor: service is stopped by startOrStopService()", lastEvent());
        // The consent lives on in this process's singletons: withdraw it for the next test.
        assertTrue(PlaceContract.PrivacyManager.unsetPrivacyConsent(Host.app(), PREDICTION));
        Host.idle();
    }

    private static String lastEvent() {
        String[] lines = Host.dump().split("\n");
        // Each event line starts with its time and a space.
        return lines[lines.length - 1].substring(DumpLog.LOG_TIME_FORMAT.length() + 1);
    }
}
