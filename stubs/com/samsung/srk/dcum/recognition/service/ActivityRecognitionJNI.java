/*
 * Stand-in for the native recognizer library (the JNI side of ActivityRecognition): written in
 * Java, it collects accelerometer samples per context in windows of window_size samples and
 * classifies each full window by the standard deviation of the acceleration magnitude (m/s^2):
 *   below inactive_max_std      INACTIVE     (still)
 *   below car_driving_max_std   CAR_DRIVING  (low steady vibration)
 *   below walking_max_std       WALKING
 *   otherwise                   JOGGING
 * The window length (window_size, in samples) and the three thresholds are read at createContext
 * from config.json in the folder that ResourcesExtractor extracts the assets to. Windows do not
 * overlap, so the samples of one activity are classified apart from those of the next; samples
 * that do not complete a window give UNKNOWN. The probability (percent) tells how far the deviation lies
 * inside its band on a ratio scale: 50 at a band edge, nearing 100 far from both edges.
 */
package com.samsung.srk.dcum.recognition.service;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ActivityRecognitionJNI {

  private static final String CONFIG_FILE = "config.json";

  private static final AtomicLong sNextHandle = new AtomicLong(1);
  // Wrappers free their handles from the finalizer thread, hence concurrent maps.
  private static final Map<Long, Window> sContexts = new ConcurrentHashMap<Long, Window>();
  private static final Map<Long, int[]> sResults = new ConcurrentHashMap<Long, int[]>();

  private static final class Window {
    final double inactiveMaxStd;
    final double carDrivingMaxStd;
    final double walkingMaxStd;
    final double[] magnitudes;
    int count;
    int next;

    Window(JSONObject config) throws JSONException {
      magnitudes = new double[config.getInt("window_size")];
      inactiveMaxStd = config.getDouble("inactive_max_std");
      carDrivingMaxStd = config.getDouble("car_driving_max_std");
      walkingMaxStd = config.getDouble("walking_max_std");
    }
  }

  /** Returns 0 when config.json is missing or unreadable in configDir. */
  public static long createContext(String configDir) {
    try {
      byte[] json = Files.readAllBytes(new File(configDir, CONFIG_FILE).toPath());
      Window window = new Window(new JSONObject(new String(json, StandardCharsets.UTF_8)));
      long handle = sNextHandle.getAndIncrement();
      sContexts.put(handle, window);
      return handle;
    } catch (IOException | JSONException e) {
      return 0;
    }
  }

  public static void delete_RecognitionContext(long contextPtr) {
    sContexts.remove(contextPtr);
  }

  /** Returns the handle of a new result: activity UNKNOWN until the context's window is full. */
  public static long processSensorData(long contextPtr, RecognitionContext recognitionContext,
      int sensorType, float[] values, BigInteger timestamp) {
    int[] result = { ActivityType.UNKNOWN.ordinal(), 0 };
    Window window = sContexts.get(contextPtr);
    if (window != null && sensorType == SensorType.ACCELEROMETER.ordinal()) {
      window.magnitudes[window.next] = Math.sqrt(values[0] * values[0] + values[1] * values[1]
          + values[2] * values[2]);
      window.next = (window.next + 1) % window.magnitudes.length;
      if (window.count < window.magnitudes.length) {
        window.count++;
      }
      if (window.count == window.magnitudes.length && window.next == 0) {
        classify(window, result);
      }
    }
    long handle = sNextHandle.getAndIncrement();
    sResults.put(handle, result);
    return handle;
  }

  private static void classify(Window window, int[] result) {
    double sum = 0;
    for (double m : window.magnitudes) {
      sum += m;
    }
    double mean = sum / window.magnitudes.length;
    double squares = 0;
    for (double m : window.magnitudes) {
      squares += (m - mean) * (m - mean);
    }
    double std = Math.sqrt(squares / window.magnitudes.length);

    // ratio: how many times the deviation is above the band's lower edge or below its upper one.
    ActivityType activity;
    double ratio;
    if (std < window.inactiveMaxStd) {
      activity = ActivityType.INACTIVE;
      ratio = window.inactiveMaxStd / std;
    } else if (std < window.carDrivingMaxStd) {
      activity = ActivityType.CAR_DRIVING;
      ratio = Math.min(std / window.inactiveMaxStd, window.carDrivingMaxStd / std);
    } else if (std < window.walkingMaxStd) {
      activity = ActivityType.WALKING;
      ratio = Math.min(std / window.carDrivingMaxStd, window.walkingMaxStd / std);
    } else {
      activity = ActivityType.JOGGING;
      ratio = std / window.walkingMaxStd;
    }
    result[0] = activity.ordinal();
    result[1] = (int) Math.round(100 - 50 / ratio);
  }

  public static int RecognitionResult_getActivity(long resultPtr, RecognitionResult result) {
    return sResults.get(resultPtr)[0];
  }

  public static int RecognitionResult_getProbability(long resultPtr, RecognitionResult result) {
    return sResults.get(resultPtr)[1];
  }

  public static void delete_RecognitionResult(long resultPtr) {
    sResults.remove(resultPtr);
  }
}
