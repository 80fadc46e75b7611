/*
 * Holds four one-byte counters followed by four 16-bit minute totals. The constructor decodes them
 * and toByteArray writes them back in that order. The fields are private, so toByteArray is the
 * only way they are read.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoBleStatRecord extends ABInfoRecord {

	private int countConnected;
	private int countAdvFast;
	private int countAdvSlow;
	private int countSleep;
	private int minsConnected;
	private int minsAdvFast;
	private int minsAdvSlow;
	private int minsSleep;
	
	public ABInfoBleStatRecord() {
		super(ABInfoRecord.TYPE_BLE_STAT);
	}
	
	ABInfoBleStatRecord(int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, TYPE_BLE_STAT, offset);
		// Unlike the assert checks elsewhere, this check runs even without -ea, throwing
		// AssertionError on a wrong type or subtype.
		if (type == INFO && subtype == TYPE_BLE_STAT) {
			countConnected = src[index++] & 0xff;
			countAdvFast = src[index++] & 0xff;
			countAdvSlow = src[index++] & 0xff;
			countSleep = src[index++] & 0xff;
			minsConnected = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
			minsAdvFast = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
			minsAdvSlow = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
			minsSleep = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;			
		} else throw new AssertionError();
	}

	@Override
	public int toByteArray(byte[] dst, int offset) {
		// No size check against sizeForType(INFO) is made here; the body written is 4 + 8, which
		// is 12 bytes.
		offset = super.toByteArray(dst, offset);
		dst[offset++] = (byte)countConnected;
		dst[offset++] = (byte)countAdvFast;
		dst[offset++] = (byte)countAdvSlow;
		dst[offset++] = (byte)countSleep;
		DataUtils.int16ToBytesBE(dst, offset, minsConnected); offset +=2;
		DataUtils.int16ToBytesBE(dst, offset, minsAdvFast); offset +=2;
		DataUtils.int16ToBytesBE(dst, offset, minsAdvSlow); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, minsSleep); offset += 2;
		return offset;
	}
	
	@Override
	public String toString() {
		return "INFO BLE STAT";
	}
}
