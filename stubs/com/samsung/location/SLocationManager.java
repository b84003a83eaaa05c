/*
 * Stand-in for the device vendor's framework service com.samsung.location.SLocationManager (the
 * geofence service behind getSystemService("sec_location")): it keeps fences in memory by monitor
 * id. While a geo fence is started, each location fix of the platform's LocationManager decides
 * whether the fix is inside the fence's radius, and each change of inside/outside sends the
 * started PendingIntent with the int extra "transition" 1 (enter) or 2 (exit). Wi-Fi and Bluetooth
 * fences are only registered.
 */
package com.samsung.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SLocationManager {
    private static final String TAG = "SLocationManager";

    private static final String EXTRA_TRANSITION = "transition";
    private static final int TRANSITION_ENTER = 1;
    private static final int TRANSITION_EXIT = 2;

    private static final int ERROR_INVALID_PARAMETER = -1;
    private static final int ERROR_UNKNOWN_ID = -2;

    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.FUSED_PROVIDER,
    };

    private static class Fence {
        final SLocationParameter param;
        PendingIntent pendingIntent;
        boolean inside;

        Fence(SLocationParameter param) {
            this.param = param;
        }
    }

    private final Context mContext;
    private final Map<Integer, Fence> mFences = new HashMap<>();
    private int mNextId = 1;
    private boolean mListening = false;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public SLocationManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the new monitor id (1 or more), or a negative code for a bad parameter.
     */
    public synchronized int addGeofence(SLocationParameter param) {
        if (!isValid(param)) {
            return ERROR_INVALID_PARAMETER;
        }
        int id = mNextId++;
        mFences.put(id, new Fence(param));
        return id;
    }

    /**
     * Starts (or restarts) the fence; its inside/outside state begins as outside.
     */
    public int startGeofence(int id, PendingIntent pendingIntent) {
        synchronized (this) {
            Fence fence = mFences.get(id);
            if (fence == null) {
                return ERROR_UNKNOWN_ID;
            }
            fence.pendingIntent = pendingIntent;
            fence.inside = false;
        }
        updateListening();
        return 0;
    }

    public int stopGeofence(int id, PendingIntent pendingIntent) {
        synchronized (this) {
            Fence fence = mFences.get(id);
            if (fence == null) {
                return ERROR_UNKNOWN_ID;
            }
            fence.pendingIntent = null;
        }
        updateListening();
        return 0;
    }

    public int removeGeofence(int id) {
        synchronized (this) {
            if (mFences.remove(id) == null) {
                return ERROR_UNKNOWN_ID;
            }
        }
        updateListening();
        return 0;
    }

    /**
     * Keeps only the fences whose ids are listed; the others are removed.
     */
    public void syncGeofence(List<Integer> ids) {
        synchronized (this) {
            mFences.keySet().retainAll(ids);
        }
        updateListening();
    }

    private static boolean isValid(SLocationParameter param) {
        if (param == null) {
            return false;
        }
        switch (param.getType()) {
            case SLocationParameter.TYPE_GEOPOINT:
                return param.getLatitude() >= -90 && param.getLatitude() <= 90
                        && param.getLongitude() >= -180 && param.getLongitude() <= 180
                        && param.getRadius() > 0;
            case SLocationParameter.TYPE_WIFI:
            case SLocationParameter.TYPE_BLUETOOTH:
                return param.getAddress() != null && !param.getAddress().isEmpty();
            default:
                return false;
        }
    }

    /**
     * Listens to the platform's location fixes while at least one geo fence is started.
     */
    private void updateListening() {
        boolean needed = false;
        synchronized (this) {
            for (Fence fence : mFences.values()) {
                if (fence.pendingIntent != null
                        && fence.param.getType() == SLocationParameter.TYPE_GEOPOINT) {
                    needed = true;
                    break;
                }
            }
            if (needed == mListening) {
                return;
            }
            mListening = needed;
        }

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            if (needed) {
                List<String> available = lm.getAllProviders();
                for (String provider : PROVIDERS) {
                    if (available.contains(provider)) {
                        lm.requestLocationUpdates(provider, 0, 0, mLocationListener,
                                Looper.getMainLooper());
                    }
                }
            } else {
                lm.removeUpdates(mLocationListener);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission", e);
        }
    }

    private void onLocation(Location location) {
        List<PendingIntent> intents = new ArrayList<>();
        List<Integer> transitions = new ArrayList<>();
        float[] distance = new float[1];

        synchronized (this) {
            for (Fence fence : mFences.values()) {
                if (fence.pendingIntent == null
                        || fence.param.getType() != SLocationParameter.TYPE_GEOPOINT) {
                    continue;
                }
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        fence.param.getLatitude(), fence.param.getLongitude(), distance);
                boolean inside = distance[0] <= fence.param.getRadius();
                if (inside != fence.inside) {
                    fence.inside = inside;
                    intents.add(fence.pendingIntent);
                    transitions.add(inside ? TRANSITION_ENTER : TRANSITION_EXIT);
                }
            }
        }

        for (int i = 0; i < intents.size(); i++) {
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_TRANSITION, transitions.get(i).intValue());
            try {
                intents.get(i).send(mContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "fence intent canceled", e);
            }
        }
    }
}
