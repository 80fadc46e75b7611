/*
 * Holds a goal setting: a one-byte goal type, a start and stop minute, and three 16-bit
 * thresholds. The constructor reads these in declaration order, and toByteArray writes them back
 * the same way after the parent's part, so the two must change together.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoGoalRecord extends ABInfoRecord {

	public int goalType;
	public int startTimeMins;
	public int stopTimeMins;
	public int yellowFlashThreshold;
	public int greenFlashThreshold;
	public int greenSolidThreshold;
	
	public ABInfoGoalRecord() {
		super(ABInfoRecord.GOAL_CONFIG);
	}

	ABInfoGoalRecord(int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, GOAL_CONFIG, offset);
		assert (type == INFO);
		assert (subtype == GOAL_CONFIG);
		// The goal type is a single byte, 0 to 255, ahead of the five 16-bit values.
		goalType = src[index++] & 0xff;
		startTimeMins = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		stopTimeMins = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		// The three thresholds follow in the order yellow flash, green flash, green solid. Each is
		// masked to 0 to 65535.
		yellowFlashThreshold = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		greenFlashThreshold = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		greenSolidThreshold = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
	}
	
	@Override
	public int toByteArray(byte[] dst, int offset) {
		int initial_index = offset;
		offset = super.toByteArray(dst, offset);
		// Narrowing to byte keeps only the low 8 bits, so a goal type of 256 would be written as
		// 0.
		dst[offset++] = (byte)goalType;
		DataUtils.int16ToBytesBE(dst, offset, startTimeMins); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, stopTimeMins); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, yellowFlashThreshold); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, greenFlashThreshold); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, greenSolidThreshold); offset += 2;
		// A change to this layout must keep the total at sizeForType(INFO).
		assert (offset - initial_index == sizeForType(ABRecord.INFO));
		return offset;
	}	
	
	@Override
	public String toString() {
		return "INFO GOAL: start: " + startTimeMins + " stop: " + stopTimeMins + " type: " + goalType + 
				" yellow flash threshold: " + yellowFlashThreshold + 
				" green flash threshold: " + greenFlashThreshold + 
				" green solid threshold: " + greenSolidThreshold;
	}
}
