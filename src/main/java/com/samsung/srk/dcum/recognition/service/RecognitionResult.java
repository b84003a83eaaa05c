package com.samsung.srk.dcum.recognition.service;

/**
 * Handle of a native recognition result; an owned one is freed when this wrapper is collected.
 */
public class RecognitionResult {
  private final long swigCPtr;
  private final boolean swigCMemOwn;

  protected RecognitionResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public ActivityType getActivity() {
    return ActivityType.values()[ActivityRecognitionJNI.RecognitionResult_getActivity(swigCPtr, this)];
  }

  public int getProbability() {
    return ActivityRecognitionJNI.RecognitionResult_getProbability(swigCPtr, this);
  }

  @Override
  protected void finalize() {
    if (swigCPtr != 0 && swigCMemOwn) {
      ActivityRecognitionJNI.delete_RecognitionResult(swigCPtr);
    }
  }

}
