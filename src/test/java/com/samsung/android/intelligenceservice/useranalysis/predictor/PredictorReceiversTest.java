/*
 * Drives the predictor's receivers with the events they react to and checks the boolean
 * preferences they write. startPrediction sets up a consenting client that holds fine location and
 * enables the given categories, then runs the started service. Bluetooth state, airplane mode,
 * location mode, place inserts and deletes through the provider, and the permission-check alarm
 * each then move SERVICE_STATUS or a place preference. Every sending helper idles afterwards, so
 * the next assertion sees the handled result.
 */
package com.samsung.android.intelligenceservice.useranalysis.predictor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.samsung.android.intelligenceservice.useranalysis.Host;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.placedetection.connection.database.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;

/** The predictor's receivers, reached through the manifest and the provider's place changes. */
@RunWith(RobolectricTestRunner.class)
public class PredictorReceiversTest {
    private static final String READ = "com.samsung.android.internal.intelligence.useranalysis.permission.READ_PLACE";
    private static final String WRITE = "com.samsung.android.internal.intelligence.useranalysis.permission.WRITE_PLACE";
    private static final String CLIENT = "com.example.client";

    private final Application app = Host.app();

    @Test
    public void receiversReevaluatePrediction() throws Exception {
        // Categories 1 and 3 with Bluetooth still off; SERVICE_STATUS is true because
        // startPrediction already ran the started service.
        startPrediction(1, 3);
        assertEquals(true, pref(SharedData.PreferenceValue.SERVICE_STATUS));

        // While prediction runs, PLACE_CAR follows the Bluetooth state both ways.
        setBluetooth(true);
        assertEquals(true, pref(SharedData.PreferenceValue.PLACE_CAR));
        setBluetooth(false);
        assertEquals(false, pref(SharedData.PreferenceValue.PLACE_CAR));

        // The setting changes before the broadcast because the intent carries no state, so the
        // receiver must read it; airplane mode on stops prediction.
        ShadowSettings.setAirplaneMode(true);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        assertEquals(false, pref(SharedData.PreferenceValue.SERVICE_STATUS));
        setBluetooth(true); // ignored while stopped, applied on the next start
        assertEquals(false, pref(SharedData.PreferenceValue.PLACE_CAR));
        // Airplane mode off queues a restart; SERVICE_STATUS is true only after
        // Host.runStartedServices, and by then the Bluetooth state set while stopped shows up in
        // PLACE_CAR.
        ShadowSettings.setAirplaneMode(false);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        Host.runStartedServices();
        assertEquals(true, pref(SharedData.PreferenceValue.SERVICE_STATUS));
        assertEquals(true, pref(SharedData.PreferenceValue.PLACE_CAR));

        // Location mode follows the same order: set the shadow state first, then broadcast
        // MODE_CHANGED_ACTION; off stops prediction, and on restarts it once started services run.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        broadcast(LocationManager.MODE_CHANGED_ACTION);
        assertEquals(false, pref(SharedData.PreferenceValue.SERVICE_STATUS));
        shadowOf(locationManager).setLocationEnabled(true);
        broadcast(LocationManager.MODE_CHANGED_ACTION);
        Host.runStartedServices();
        assertEquals(true, pref(SharedData.PreferenceValue.SERVICE_STATUS));

        // A type 1, category 1 place with a geo location and coordinates; inserting it sets
        // LOW_POWER_DETECT_HOME, and deleting it by the returned Uri clears it.
        ContentValues home = new ContentValues();
        home.put("type", 1);
        home.put("name", "My home");
        home.put("category", 1);
        home.put("location_type", 1); // geo
        home.put("latitude", 37.0);
        home.put("longitude", 127.0);
        home.put("monitoring_status", 0);
        Uri uri = app.getContentResolver().insert(PlaceContract.Place.CONTENT_URI, home);
        Host.idle();
        assertEquals(true, pref(SharedData.PreferenceValue.LOW_POWER_DETECT_HOME));
        app.getContentResolver().delete(uri, null, null);
        Host.idle();
        assertEquals(false, pref(SharedData.PreferenceValue.LOW_POWER_DETECT_HOME));

        Host.installPackage(CLIENT, READ, WRITE); // fine location revoked
        // Exactly one check alarm is scheduled, and once it has fired and been handled
        // SERVICE_STATUS is false.
        assertEquals(1, firePermissionCheck());
        assertEquals(false, pref(SharedData.PreferenceValue.SERVICE_STATUS));
    }

    @Test
    public void othersAloneKeepsHourlyPermissionCheck() throws Exception {
        // Only category 0 is enabled, yet the check alarm is still there and stops and restarts
        // prediction as fine location is taken away and given back.
        startPrediction(0);
        assertEquals(true, pref(SharedData.PreferenceValue.SERVICE_STATUS));

        Host.installPackage(CLIENT, READ, WRITE); // fine location revoked
        assertEquals(1, firePermissionCheck());
        assertEquals(false, pref(SharedData.PreferenceValue.SERVICE_STATUS));
        // With fine location granted again, firing the check queues a start, and running it sets
        // SERVICE_STATUS back to true.
        Host.installPackage(CLIENT, READ, WRITE, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(1, firePermissionCheck());
        Host.runStartedServices();
        assertEquals(true, pref(SharedData.PreferenceValue.SERVICE_STATUS));

        // Once category 0 is removed no check alarm is left, so firePermissionCheck fires none and
        // returns 0.
        PlaceContract.PredictionManager.removePlaceCategoryToPredict(app, new int[] {0});
        Host.idle();
        assertEquals(0, firePermissionCheck());
    }

    /** A client holding fine location consents to prediction and enables the given categories. */
    private void startPrediction(int... categories) throws Exception {
        // The installed package must be in place, after idling, before it becomes the provider
        // caller and gives consent; the final idle and runStartedServices run the started service
        // so that SERVICE_STATUS is set.
        Host.registerSecLocation();
        Host.installPackage(CLIENT, READ, WRITE, Manifest.permission.ACCESS_FINE_LOCATION);
        Host.idle();
        Host.provider(CLIENT);
        PlaceContract.PrivacyManager.setPrivacyConsent(app, new PlaceContract.PrivacyManager.PrivacyItem[] {
                PlaceContract.PrivacyManager.PrivacyItem.PLACE_PREDICTION});
        PlaceContract.PredictionManager.addPlaceCategoryToPredict(app, categories);
        Host.idle();
        Host.runStartedServices();
    }

    /**
     * Fires every scheduled alarm with ACTION_CHECK_PERMISSION_CHANGE, idles once so their
     * handling completes, and returns how many fired; 0 means no check was scheduled.
     */
    private int firePermissionCheck() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        int fired = 0;
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if ("com.samsung.android.intelligenceservice.ACTION_CHECK_PERMISSION_CHANGE".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(alarmManager).fireAlarm(alarm);
                fired++;
            }
        }
        Host.idle();
        return fired;
    }

    private void setBluetooth(boolean on) {
        // The shadow adapter changes before the broadcast, and EXTRA_STATE carries the same value,
        // so a receiver that reads either one sees the same state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
                BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Host.idle();
    }

    private void broadcast(String action) {
        // The intent has no extras, so receivers of these actions must take the new state from
        // settings or the system service.
        app.sendBroadcast(new Intent(action));
        Host.idle();
    }

    private Object pref(SharedData.PreferenceValue key) {
        return SharedData.getInstance().getSharedPreference(app, key, SharedData.ValueClassType.BOOLEAN);
    }
}
