/*
 * Holds a cadence and a step count as two unsigned 16-bit big-endian values. The constructor
 * decodes them and toByteArray writes them back in the same order after the parent's part.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABCalStepHistRecord extends ABRecord {
	
	public int		cadence;
	public int		stepCount;
	
	public ABCalStepHistRecord() {
		super(ABRecord.CAL_STEP_HIST);
	}
	
	ABCalStepHistRecord(int type, int offset, byte[] src, int index) {
		super(ABRecord.CAL_STEP_HIST, offset);
		assert (type == ABRecord.CAL_STEP_HIST);
		
		// The mask gives 0 to 65535, so a raw FF FF reads as 65535.
		cadence = DataUtils.bytesToInt16BE(src, index) & 0xffff; index += 2;
		stepCount = DataUtils.bytesToInt16BE(src, index) & 0xffff; index += 2;
	}

	@Override
	public int getSize() {
		// 6 is the 4-byte body plus 2.
		return 6;
	}

	@Override
	public int toByteArray(byte[] dst, int offset) {
		offset = super.toByteArray(dst, offset);
		DataUtils.int16ToBytesBE(dst, offset, cadence); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, stepCount);	offset += 2;
		
		return offset;
	}
	
	@Override
	public String toString() {
		return "CAL STEP HIST: cadence: " + cadence + " step count: " + stepCount;
	}

}
