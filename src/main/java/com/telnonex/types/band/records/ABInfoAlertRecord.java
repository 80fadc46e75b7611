/*
 * Holds an alert setting: a type byte, a day-mask byte, then start, stop, duration and threshold
 * as 16-bit values. The read and write order differs from the order the fields are declared in, so
 * a layout change must touch the constructor and toByteArray together.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoAlertRecord extends ABInfoRecord {

	public int alertType;
	public int startTimeMins;
	public int stopTimeMins;
	public int dayMask;
	public int durationMins;
	public int threshold;
	
	public ABInfoAlertRecord() {
		super(ABInfoRecord.ALERT_CONFIG);
	}

	ABInfoAlertRecord(int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, ALERT_CONFIG, offset);
		assert (type == INFO);
		assert (subtype == ALERT_CONFIG);
		// Both single bytes come before any 16-bit value, and the day mask comes before the times,
		// unlike in the alarm record.
		alertType = src[index++] & 0xff;
		dayMask = src[index++] & 0xff;
		startTimeMins = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		stopTimeMins = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		durationMins = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		threshold = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
	}
	
	@Override
	public int toByteArray(byte[] dst, int offset) {
		int initial_index = offset;
		offset = super.toByteArray(dst, offset);
		dst[offset++] = (byte)alertType;
		dst[offset++] = (byte)dayMask;
		DataUtils.int16ToBytesBE(dst, offset, startTimeMins); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, stopTimeMins); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, durationMins); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, threshold); offset += 2;
		// With assertions off this check is skipped and any length is accepted.
		assert (offset - initial_index == sizeForType(ABRecord.INFO));
		return offset;
	}	

	@Override
	public String toString() {
		return "INFO ALERT: start: " + startTimeMins + " stop: " + stopTimeMins + " day mask: " + Integer.toBinaryString(dayMask) + 
				" type: " + alertType + " duration: " + durationMins + " threshold: " + threshold;
	}
}
