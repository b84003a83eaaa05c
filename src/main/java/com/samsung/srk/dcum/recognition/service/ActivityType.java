package com.samsung.srk.dcum.recognition.service;

/**
 * The native recognizer reports an activity by its ordinal here.
 */
public enum ActivityType {
  UNKNOWN,
  INACTIVE,
  WALKING,
  JOGGING,
  CAR_DRIVING
}
