/*
 * Holds a self-sized hardware-stat body: a length byte, two 16-bit times, then any bytes beyond
 * those. The constructor keeps the surplus in extra so toByteArray can write it back unchanged.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoHwStatRecord extends ABInfoRecord {

	public int len;
	public int vibratorOnSecs;
	public int ledOnSecs;
	private byte[] extra;
	
	/**
	 * The 1 counts the length byte itself, and the two 2s count the two time fields.
	 */
	private static final int EXPECTED_LEN = (1 + 2 + 2); 
	
	public ABInfoHwStatRecord() {
		super(ABInfoRecord.HW_STAT);
	}

	ABInfoHwStatRecord(int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, HW_STAT, offset);
		if (type == INFO && subtype == HW_STAT) {
			len = src[index++] & 0xff; 
			vibratorOnSecs  = DataUtils.bytesToInt16(src, index) & 0xffff; index +=2;
			ledOnSecs = DataUtils.bytesToInt16(src, index) & 0xffff; index +=2;
			// With len 8 the record keeps 3 extra bytes. With len 5 or less, extra stays null and
			// nothing more is read.
			if (len > EXPECTED_LEN) {
				extra = new byte[len - EXPECTED_LEN];
				System.arraycopy(src, index, extra, 0, len - EXPECTED_LEN);
				index +=(len - EXPECTED_LEN);
			}
		} else throw new AssertionError();
	}

	@Override
	public int toByteArray(byte[] dst, int offset) {
		offset = super.toByteArray(dst, offset);
		// The original len is written back, followed by any extra bytes.
		dst[offset++] = (byte)len;
		DataUtils.int16ToBytesBE(dst, offset, vibratorOnSecs); offset +=2;
		DataUtils.int16ToBytesBE(dst, offset, ledOnSecs); offset +=2;
		if (extra != null) {
			System.arraycopy(extra, 0, dst, offset, extra.length);
			offset += extra.length;
		}
		return offset;
	}
	
	@Override
	public String toString() {
		return "INFO BLE STAT";
	}
}
