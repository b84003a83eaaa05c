/*
 * Checks how prediction categories sent through PlaceContract.PredictionManager switch prediction
 * on and off under Robolectric. Before any category call, each test installs a client package with
 * the place permissions, makes it the provider's caller with Host.provider, and records
 * PLACE_PREDICTION consent. Adding categories sets the enabled state and preferences, enables the
 * predictor's two receivers, starts ServiceManager and schedules a permission-check alarm.
 * Removing them clears the enabled state, stops the service, disables the receivers and drops the
 * alarm. Refused requests must throw and leave every category off, with no service start queued.
 */
package com.samsung.android.intelligenceservice.useranalysis.predictor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.intelligenceservice.useranalysis.Host;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.placedetection.connection.database.SharedData;
import com.samsung.android.placedetection.main.service.ServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Prediction categories as other apps send them through PlaceContract.PredictionManager. */
@RunWith(RobolectricTestRunner.class)
public class PredictionCategoriesTest {
    /**
     * Place read and write permissions; consentedClient installs the client package with these
     * plus whatever else a test passes.
     */
    private static final String READ = "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE";
    private static final String WRITE = "com.samsung.android.internal.intelligence.useranalysis.permission.WRITE_PLACE";
    private static final String CLIENT = "com.example.client";

    private final Application app = Host.app();

    @Before
    public void setUp() throws Exception {
        // Host.idle follows the registration so that work it queued has run before the test body
        // starts.
        Host.registerSecLocation();
        Host.idle();
    }

    @Test
    public void addThenRemoveStartsAndStopsPrediction() throws Exception {
        // The client holds fine location here, which the add call needs; invalidRequestsAreRefused
        // shows the SecurityException without it.
        consentedClient(CLIENT, READ, WRITE, Manifest.permission.ACCESS_FINE_LOCATION);

        // Category ids index getEnabledState: {1, 3} turns on positions 1 and 3 of the four and
        // leaves 0 and 2 false.
        PlaceContract.PredictionManager.addPlaceCategoryToPredict(app, new int[] {1, 3});
        assertArrayEquals(new boolean[] {false, true, false, true},
                new PlaceCategoryManager(app).getEnabledState());
        assertEquals(true, pref(SharedData.PreferenceValue.PLACE_HOME));
        assertEquals(false, pref(SharedData.PreferenceValue.PLACE_CAR)); // Bluetooth is off
        // Both receivers must read ENABLED; receiversState returns -1 if only one of them was
        // switched.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiversState());
        // The started service is looked for only after idling; peekNextStartedService leaves it in
        // place, so Host.runStartedServices can run it, and only then is SERVICE_STATUS true.
        Host.idle();
        assertEquals(ServiceManager.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Host.runStartedServices();
        assertEquals(true, pref(SharedData.PreferenceValue.SERVICE_STATUS));
        // The permission-check alarm is matched by its intent action; after removal the same
        // lookup must return null.
        assertNotNull(permissionCheckAlarm());

        // The order of ids does not matter: {3, 1} undoes {1, 3}, and all four states return to
        // false, compared with new boolean[4].
        PlaceContract.PredictionManager.removePlaceCategoryToPredict(app, new int[] {3, 1});
        Host.idle();
        assertArrayEquals(new boolean[4], new PlaceCategoryManager(app).getEnabledState());
        // getNextStoppedService takes the stop request, which must name ServiceManager.
        assertEquals(ServiceManager.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(false, pref(SharedData.PreferenceValue.SERVICE_STATUS));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiversState());
        assertNull(permissionCheckAlarm());
    }

    @Test
    public void invalidRequestsAreRefused() throws Exception {
        // This client has both place permissions but no fine location, so the add call throws
        // SecurityException.
        consentedClient("com.example.nolocation", READ, WRITE);
        assertThrows(SecurityException.class, () ->
                PlaceContract.PredictionManager.addPlaceCategoryToPredict(app, new int[] {1}));

        // Reinstalled with fine location, the client passes the permission check, so only argument
        // checks refuse the next calls: 4 is past the four indexes, -1 is negative, and an empty
        // array is refused as well.
        consentedClient(CLIENT, READ, WRITE, Manifest.permission.ACCESS_FINE_LOCATION);
        assertThrows(IllegalArgumentException.class, () ->
                PlaceContract.PredictionManager.addPlaceCategoryToPredict(app, new int[] {1, 4}));
        assertThrows(IllegalArgumentException.class, () ->
                PlaceContract.PredictionManager.addPlaceCategoryToPredict(app, new int[] {-1}));
        assertThrows(IllegalArgumentException.class, () ->
                PlaceContract.PredictionManager.addPlaceCategoryToPredict(app, new int[0]));
        // None of the refused calls may enable anything, not even the valid 1 inside {1, 4}, and
        // after idling no service start is queued.
        assertArrayEquals(new boolean[4], new PlaceCategoryManager(app).getEnabledState());
        Host.idle();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * Install first, then the provider caller, then consent: the category calls in these tests
     * come after all three.
     */
    private void consentedClient(String pkg, String... permissions) throws Exception {
        Host.installPackage(pkg, permissions);
        Host.provider(pkg);
        PlaceContract.PrivacyManager.setPrivacyConsent(app, new PlaceContract.PrivacyManager.PrivacyItem[] {
                PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION});
    }

    /** The state of both receivers, or -1 when they differ. */
    private int receiversState() {
        // Reads the enabled setting of AirplaneAndLocationModeReceiver, then compares it with that
        // of BtConnectionReceiver.
        PackageManager pm = app.getPackageManager();
        int state = pm.getComponentEnabledSetting(
                new ComponentName(app, PlacePredictor.AirplaneAndLocationModeReceiver.class));
        return state == pm.getComponentEnabledSetting(new ComponentName(app,
                PlacePredictor.BtConnectionReceiver.class)) ? state : -1;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries
     * ACTION_CHECK_PERMISSION_CHANGE, or null if there is none; other alarms are skipped.
     */
    private ScheduledAlarm permissionCheckAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if ("com.samsung.android.intelligenceservice.ACTION_CHECK_PERMISSION_CHANGE".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Returns Object, so assertEquals compares the boxed boolean read through SharedData with true
     * or false.
     */
    private Object pref(SharedData.PreferenceValue key) {
        return SharedData.getInstance().getSharedPreference(app, key, SharedData.ValueClassType.BOOLEAN);
    }
}
