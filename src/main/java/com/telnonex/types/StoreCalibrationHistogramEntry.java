/*
 * Setter callbacks for one histogram entry's step count and cadence; REQUEST_SIZE 5.
 */
package com.telnonex.types;

public interface StoreCalibrationHistogramEntry {
	public static final int REQUEST_SIZE = 5;

	public void setHistogramStepCount(int i);
	public void setHistogramCadence(int i);
}
