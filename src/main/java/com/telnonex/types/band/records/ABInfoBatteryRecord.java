/*
 * Holds a battery reading: a percent byte, an ADC reading and its scaling factor as 16-bit values,
 * and a level byte. The constructor and toByteArray handle these in the same order.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoBatteryRecord extends ABInfoRecord {
	
	public int batteryPercent;
	public int batteryADCreading;
	public int batteryADCscalingFactor;
	/**
	 * The level has no getter and appears only in toString and in the bytes written back.
	 */
	private int batteryBattLevel;
	
	public ABInfoBatteryRecord() {
		super(ABInfoRecord.BATTERY);
	}

	ABInfoBatteryRecord(int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, BATTERY, offset);
		assert (type == INFO);
		assert (subtype == BATTERY);
		// The 0xff mask maps a raw byte such as -1 to 255.
		batteryPercent = (int)src[index++] & 0xff;
		batteryADCreading = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		batteryADCscalingFactor = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		batteryBattLevel = (int)src[index++] & 0xff;
	}
	
	@Override
	public int toByteArray(byte[] dst, int offset) {
		int initial_index = offset;
		offset = super.toByteArray(dst, offset);
		dst[offset++] = (byte)batteryPercent;
		DataUtils.int16ToBytesBE(dst, offset, batteryADCreading); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, batteryADCscalingFactor); offset += 2;
		
		dst[offset++] = (byte)batteryBattLevel;

		// The body here is 1+2+2+1, which is 6 bytes, plus the header. The total must equal
		// sizeForType(INFO).
		assert (offset - initial_index == sizeForType(ABRecord.INFO));

		return offset;
	}	

	@Override
	public String toString() {
		return "INFO BATTERY: percent: " + batteryPercent + " ADC reading: " + batteryADCreading + " ADC scaling: " + batteryADCscalingFactor + " level: " + batteryBattLevel;
	}
}
