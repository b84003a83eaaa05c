package com.samsung.android.intelligenceservice.useranalysis;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host (the README's start command): Robolectric builds the application,
 * receivers and provider from the manifest; this does only the host's part and prints the
 * provider's dump.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
    @Test
    public void start() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        Host.registerSecLocation();
        Host.idle();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        Host.app().sendBroadcast(new Intent("com.samsung.location.SERVICE_READY"));
        Host.idle();
        System.out.print(Host.dump());
    }
}
