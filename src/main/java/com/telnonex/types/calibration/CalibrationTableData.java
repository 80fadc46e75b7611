/*
 * Getter-only interface for a calibration table: version, body measurements, sex and adjusted
 * flags, and rows as CalibrationEntryData objects.
 */
package com.telnonex.types.calibration;

public interface CalibrationTableData
{
	public abstract byte getTableVersion();

	public abstract int getWeight();

	public abstract int getAge();

	public abstract int getHeight();

	public abstract boolean isAdjusted();

	public abstract boolean isFemale();

	public abstract CalibrationEntryData[] getEntries();
}
