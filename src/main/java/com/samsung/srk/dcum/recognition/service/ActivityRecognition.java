/*
 * Static entry points that wrap the JNI calls creating a recognition context and feeding it sensor
 * samples.
 */
package com.samsung.srk.dcum.recognition.service;

import java.math.BigInteger;

public class ActivityRecognition {

  public static RecognitionContext createContext(String filesDir) {
    long cPtr = ActivityRecognitionJNI.createContext(filesDir);
    // A zero native pointer means creation failed, and the caller receives null.
    return (cPtr == 0) ? null : new RecognitionContext(cPtr, true);
  }

  public static RecognitionResult processSensorData(RecognitionContext recognitionContext, SensorType sensorType, float[] values, BigInteger timestamp) {
    // The sensor type is sent to native code by its ordinal, so reordering the SensorType
    // constants changes what native code receives.
    return new RecognitionResult(ActivityRecognitionJNI.processSensorData(RecognitionContext.getCPtr(recognitionContext), recognitionContext, sensorType.ordinal(), values, timestamp), true);
  }

}
