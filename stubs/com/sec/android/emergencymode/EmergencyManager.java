/*
 * Stand-in for the device vendor's framework class com.sec.android.emergencymode.EmergencyManager:
 * emergency mode is the device setting Settings.System "emergency_mode" (1 = on, absent = off).
 */
package com.sec.android.emergencymode;

import android.content.Context;
import android.provider.Settings;

public class EmergencyManager {
    /**
     * Action of the broadcast sent when the emergency state changes; its int extra "reason" is 5
     * when emergency mode is disabled.
     */
    public static final String ACTION_EMERGENCY_STATE_CHANGED =
            "com.samsung.intent.action.EMERGENCY_STATE_CHANGED";

    private static final String EMERGENCY_MODE = "emergency_mode";

    private EmergencyManager() {
    }

    public static boolean isEmergencyMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(), EMERGENCY_MODE, 0) == 1;
    }
}
