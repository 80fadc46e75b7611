/*
 * Pairs each measurement site with a fixed integer code and turns a code back into its site.
 */
package com.telnonex.activitystorage;

public enum SleepMeasurementSite { 
  UNSUPPORTED(0x0),
  WRIST(0x1),
  MATTRESS(0x2),
  CHEST(0x3),
  POCKET(0x4),
  PAJAMA_CLIP(0x5),
  PILLOW_CLIP(0x6),
  REMOTE(0x7),
  NOT_SET(0x400),
  ;

private static SleepMeasurementSite[] values = null;
private final int value;

SleepMeasurementSite(int s) { value = s; }

public int value() { return value; }

/**
 * Scans the constants linearly, caching the values() array on first use; a code no constant
 * carries yields null rather than an exception.
 */
public static SleepMeasurementSite fromValue(int s) {
  if (values == null)
    values = SleepMeasurementSite.values();
  for (int i = 0; i < values.length; i++) {
    if (values[i].value() == s)
      return values[i];
  }
  return null;
}

}
