package com.samsung.srk.dcum.recognition.service;

/**
 * Passed to the native recognizer by its ordinal.
 */
public enum SensorType {
  ACCELEROMETER
}
