/*
 * Getter-only interface for one calibration row; implementations supply every value, and no
 * setters are declared.
 */
package com.telnonex.types.calibration;

public interface CalibrationEntryData
{
	public abstract int getAdjustCount();

	public abstract double getCadence();

	public abstract int getMaxCalibrationPercent();

	public abstract double getDistancePerStep();

	public abstract double getCaloriesPerStep();

}
