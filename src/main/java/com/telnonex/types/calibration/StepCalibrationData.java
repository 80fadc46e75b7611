package com.telnonex.types.calibration;

import com.telnonex.types.SupplyStepCalibrationData;

/**
 * One row of the step calibration table. The fields are stored as narrow signed types and widened
 * back to unsigned on read.
 */
public class StepCalibrationData implements SupplyStepCalibrationData
{
	/**
	 * These are kept in the raw wire widths, so callers must pass values already narrowed to a
	 * byte or short.
	 */
	private final byte ROW_NUMBER;
	private final short MIN_CADENCE;
	private final byte DIST_PER_STEP;
	private final byte CALS_PER_STEP;

	/**
	 * Provides information for the step calibration table
	 * 
	 * @param rowNumber
	 *            Selects which entry in the table is being transmitted
	 * @param minCadence
	 *            The minimum cadence used for this entry
	 * @param distPerStep
	 *            The distance per step for this entry
	 * @param calsPerStep
	 *            The calories per step for this entry
	 */
	public StepCalibrationData(byte rowNumber, short minCadence,
			byte distPerStep, byte calsPerStep)
	{
		this.ROW_NUMBER = rowNumber;
		this.MIN_CADENCE = minCadence;
		this.DIST_PER_STEP = distPerStep;
		this.CALS_PER_STEP = calsPerStep;
	}

	/**
	 * This constructor leaves the table data blank.
	 * 
	 * @param rowNumber
	 *            Selects which entry in the table is being transmitted
	 */
	public StepCalibrationData(byte rowNumber)
	{
		// All table values are zero, so only the row number is meaningful.
		this(rowNumber, (short) 0, (byte) 0, (byte) 0);
	}

	@Override
	public byte getRowNumber()
	{
		return ROW_NUMBER;
	}

	@Override
	public int getMinCadence()
	{
		// Example: a stored (short)0x9C40 comes back as 40000, not -25536.
		return MIN_CADENCE & 0xffff; // shorts are signed in Java
	}

	@Override
	public int getDistancePerStep()
	{
		// Example: a stored (byte)0xC8 comes back as 200.
		return DIST_PER_STEP & 0xff; // bytes are signed in Java
	}

	@Override
	public int getCaloriesPerStep()
	{
		return CALS_PER_STEP & 0xff; // bytes are signed in Java
	}

	@Override
	public String toString()
	{
		String ret = "row: " + getRowNumber();

		ret += ", min cadence: " + getMinCadence();
		ret += ", distance per step: " + getDistancePerStep();
		ret += ", calories per step: " + getCaloriesPerStep() + "\n";

		return ret;
	}
}
