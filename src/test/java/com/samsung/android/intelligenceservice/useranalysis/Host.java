package com.samsung.android.intelligenceservice.useranalysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.samsung.location.SLocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a run: what Android and the device do for the app, done by hand where
 * Robolectric only records it.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's geofence service, registered before the provider is first used. */
    public static void registerSecLocation() {
        shadowOf(app()).setSystemService("sec_location", new SLocationManager(app()));
    }

    /** Installs another package holding the given permissions. */
    public static void installPackage(String packageName, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The provider as Android makes it from the manifest, answering calls of the given package. */
    public static PlaceProvider provider(String callingPackage) {
        PlaceProvider provider = localProvider();
        provider.setCallingPackageForTest(callingPackage);
        return provider;
    }

    private static PlaceProvider localProvider() {
        ContentProviderClient client = app().getContentResolver()
                .acquireContentProviderClient(PlaceContract.AUTHORITY);
        PlaceProvider provider = (PlaceProvider) client.getLocalContentProvider();
        client.close();
        return provider;
    }

    /** Runs what is posted to the main looper and is due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            idle();
        }
    }

    /** The provider's dump, as dumpsys prints it. */
    public static String dump() {
        java.io.StringWriter writer = new java.io.StringWriter();
        localProvider().dump(null, new java.io.PrintWriter(writer), new String[0]);
        return writer.toString();
    }
}
