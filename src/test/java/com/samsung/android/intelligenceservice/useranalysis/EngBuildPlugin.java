package com.samsung.android.intelligenceservice.useranalysis;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host's build type: PlaceProvider reads ro.build.type once, when its class loads, so every
 * application of a run is made on an eng build (import and export of the prediction DB need it).
 */
public class EngBuildPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowSystemProperties.override("ro.build.type", "eng");
    }
}
