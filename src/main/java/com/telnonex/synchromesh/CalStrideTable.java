package com.telnonex.synchromesh;

import com.telnonex.types.calibration.StepCalibrationData;

/**
 * Holds up to 32 calibration entries; entryCount gives how many are filled and is a signed byte,
 * so it can reach 127, which is more than the table holds.
 */
public class CalStrideTable
{
    private static final int MAX_STRIDE_TABLE_ENTRIES = 32;
    public int  timestamp;
    public byte entryCount;
    public final StepCalibrationData[] entry = new StepCalibrationData[MAX_STRIDE_TABLE_ENTRIES];
	
	/**
	 * Each entry is composed of a short cad and 2 bytes cm_per_step, cal_per_step.
	 *
	 */
	private static class StrideTableEntry
    {
        public short cad;
		public byte cmPerStep;
		public byte calPerStep;
	};
}
