/*
 * Getters supplying one calibration row: cadence, per-step distance and calories, row number.
 */
package com.telnonex.types;

public interface SupplyStepCalibrationData {
	public static final int REQUEST_SIZE = 9;

	public int getMinCadence();
	public int getDistancePerStep();
	public int getCaloriesPerStep();
	public byte getRowNumber();
}
