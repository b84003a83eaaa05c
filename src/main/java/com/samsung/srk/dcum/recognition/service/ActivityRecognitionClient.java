/*
 * Callback that receives each new activity type with its confidence.
 */
package com.samsung.srk.dcum.recognition.service;

public interface ActivityRecognitionClient {

  void onActivityChanged(ActivityType newActivity, byte confidence);

}
