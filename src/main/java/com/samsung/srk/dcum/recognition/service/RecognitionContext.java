package com.samsung.srk.dcum.recognition.service;

/**
 * Handle of a native recognition context; an owned one is freed when this wrapper is collected.
 */
public class RecognitionContext {
  private final long swigCPtr;
  private final boolean swigCMemOwn;

  protected RecognitionContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(RecognitionContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    if (swigCPtr != 0 && swigCMemOwn) {
      ActivityRecognitionJNI.delete_RecognitionContext(swigCPtr);
    }
  }

}
