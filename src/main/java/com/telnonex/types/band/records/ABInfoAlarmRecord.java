/*
 * Holds an alarm window as start and stop minutes plus a one-byte day mask, decoded in that order
 * and written back in the same order.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoAlarmRecord extends ABInfoRecord {

	public int startTimeMins;
	public int stopTimeMins;
	public int dayMask;
	
	public ABInfoAlarmRecord() {
		super(ABInfoRecord.SMART_ALARM_CONFIG);
	}

	ABInfoAlarmRecord(int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, SMART_ALARM_CONFIG, offset);
		assert (type == INFO);
		assert (subtype == SMART_ALARM_CONFIG);	
		// Each 16-bit value is masked to 0 to 65535, and the day mask to 0 to 255.
		startTimeMins = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		stopTimeMins = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		// The day mask comes last, after both times.
		dayMask = src[index++] & 0xff;
	}
	
	@Override
	public int toByteArray(byte[] dst, int offset) {
		int initial_index = offset;
		offset = super.toByteArray(dst, offset);
		DataUtils.int16ToBytesBE(dst, offset, startTimeMins); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, stopTimeMins); offset += 2;
		dst[offset++] = (byte)dayMask;
		// Every type-9 subtype must fill exactly sizeForType(INFO) bytes.
		assert (offset - initial_index == sizeForType(ABRecord.INFO));
		return offset;
	}	

	@Override
	public String toString() {
		return "INFO ALARM: start: " + startTimeMins + " stop: " + stopTimeMins + " day mask: " + Integer.toBinaryString(dayMask);
	}
}
