/*
 * Runs activity recognition on accelerometer data and notifies registered clients. startSensors
 * may first extract the model assets, then creates a native recognition context from the config
 * path and registers a SensorProcessor. Each accelerometer sample is timestamped and passed to
 * ActivityRecognition.processSensorData, and updateDetectedActivity notifies clients only when the
 * result differs from the current one. A non-null mSensorsManager marks the provider as started,
 * and stopSensors clears it.
 */
package com.samsung.srk.dcum.recognition.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionProvider {

  private static final String LOG_TAG = "ActivityRecognitionProvider";
  /**
   * When true, startSensors extracts the assets before creating the context, and a failed
   * extraction stops the start with false.
   */
  private static boolean loadResourcesAsset = true;

  private RecognitionContext mRecognitionContext;
  private ActivityType mCurrentActivity;
  /**
   * Holds the last reported probability, narrowed to a byte.
   */
  private byte mCurrentConfidence;

  private final List<ActivityRecognitionClient> mClients = new ArrayList<ActivityRecognitionClient>();
  private SensorProcessor mSensorEventListener;
  private SensorManager mSensorsManager;

  public void addClient(ActivityRecognitionClient newClient) {
    if (newClient == null) {
      Log.w(LOG_TAG, "Ignoring request to add null client");
    } else {
      // Duplicates are kept, so a client added twice is notified twice, and each removeClient call
      // removes one occurrence.
      mClients.add(newClient);
    }
  }

  public void removeClient(ActivityRecognitionClient client) {
    mClients.remove(client);
  }

  public boolean startSensors(Context context) {
    boolean result = false;

    // A second start without stopSensors in between logs a warning and returns false.
    if (mSensorsManager != null) {
      Log.w(LOG_TAG, "Recognition has been started already.");
    } else {
      if (loadResourcesAsset) {
        try {
          ResourcesExtractor.extractAssets(context);
        } catch (IOException ex) {
          Log.e(LOG_TAG, "Failed to extract asset files", ex);
          return result;
        }
      }

      mRecognitionContext = ActivityRecognition.createContext(ResourcesExtractor.getConfigPath(context));
      // Without a recognition context no sensor is started and false is returned.
      if (mRecognitionContext == null) {
        return result;
      }
      mSensorsManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      mSensorEventListener = new SensorProcessor();
      mSensorEventListener.register();
      result = true;
    }

    return result;
  }

  public void stopSensors() {
    if (mSensorEventListener != null) {
      mSensorEventListener.unregister();
      mSensorEventListener = null;
    }
    // Clearing the manager is what lets a later startSensors call run again.
    mSensorsManager = null;
  }

  private void updateDetectedActivity(RecognitionResult result) {
    ActivityType newActivity = result.getActivity();
    int probability = result.getProbability();

    // A repeat of the same activity and probability sends no notification.
    if (newActivity == mCurrentActivity && probability == mCurrentConfidence) {
      return;
    }
    // UNKNOWN results are dropped without touching the current state, so the previous activity
    // stays current.
    if (newActivity == ActivityType.UNKNOWN) {
      return;
    }

    mCurrentActivity = newActivity;
    mCurrentConfidence = (byte) probability;
    // Clients are notified from a copy, so a client that adds or removes clients inside its
    // callback does not disturb the loop.
    List<ActivityRecognitionClient> clients = new ArrayList<ActivityRecognitionClient>(mClients);

    for (ActivityRecognitionClient client : clients) {
      client.onActivityChanged(mCurrentActivity, mCurrentConfidence);
    }
  }

  private final class SensorProcessor implements SensorEventListener {
    private final int[] SENSORS = { Sensor.TYPE_ACCELEROMETER };

    public void register() {
      for (int sensor : SENSORS) {
        mSensorsManager.registerListener(this
            , mSensorsManager.getDefaultSensor(sensor)
            , SensorManager.SENSOR_DELAY_GAME);
      }
    }

    public void unregister() {
      mSensorsManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
          SensorType sensorType = SensorType.ACCELEROMETER;
          // shift the event timestamp (ms) onto the elapsed-realtime clock
          long timeOffsetMS = SystemClock.elapsedRealtime() - getBaseTime(event);
          RecognitionResult recognitionResult = ActivityRecognition.processSensorData(mRecognitionContext, sensorType, event.values, BigInteger.valueOf(event.timestamp / 1000000 + timeOffsetMS));
          updateDetectedActivity(recognitionResult);
          break;
        default:
          Log.w(LOG_TAG, "Ignoring event from unknown sensor " + event.sensor.getName());
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private long getBaseTime(SensorEvent event) {
      // On the GT-I9500 model, for any sensor except the magnetic field sensor, uptime is used as
      // the base clock; on other models wall-clock time is used.
      return Build.MODEL.equals("GT-I9500") && event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD
          ? SystemClock.uptimeMillis() : System.currentTimeMillis();
    }
  }
}
