/*
 * Holds four one-byte counters, four 16-bit minute totals and a 16-bit vibrator time, all private.
 * The constructor decodes them and toByteArray writes them back in the same order. With no
 * getters, toByteArray is the only path the values take out of the object.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoDailyStatRecord extends ABInfoRecord {

	private int countConnected;
	private int countAdvFast;
	private int countAdvSlow;
	private int countSleep;
	private int minsConnected;
	private int minsAdvFast;
	private int minsAdvSlow;
	private int minsSleep;
	private int vibratorOnSecs;
	
	public ABInfoDailyStatRecord() {
		super(ABInfoRecord.DAILY_STAT);
	}
	
	ABInfoDailyStatRecord(int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, DAILY_STAT, offset);
		assert (type == INFO);
		assert (subtype == DAILY_STAT);
		
		// Each counter is masked to 0 to 255, so a raw byte of -1 is stored as 255.
		countConnected = src[index++] & 0xff;
		countAdvFast = src[index++] & 0xff;
		countAdvSlow = src[index++] & 0xff;
		countSleep = src[index++] & 0xff;
		minsConnected = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		minsAdvFast = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		minsAdvSlow = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		minsSleep = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
		// The vibrator time comes after all four minute totals, making the body 4 + 10, which is
		// 14 bytes.
		vibratorOnSecs = DataUtils.bytesToInt16(src, index) & 0xffff; index += 2;
	}

	@Override
	public int toByteArray(byte[] dst, int offset) {
		int initial_index = offset;
		offset = super.toByteArray(dst, offset);
		dst[offset++] = (byte)countConnected;
		dst[offset++] = (byte)countAdvFast;
		dst[offset++] = (byte)countAdvSlow;
		dst[offset++] = (byte)countSleep;
		DataUtils.int16ToBytesBE(dst, offset, minsConnected); offset +=2;
		DataUtils.int16ToBytesBE(dst, offset, minsAdvFast); offset +=2;
		DataUtils.int16ToBytesBE(dst, offset, minsAdvSlow); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, minsSleep); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, vibratorOnSecs); offset += 2;
		
		// Java evaluates this only when assertions are enabled, so an encoding that is too short
		// or too long goes unnoticed otherwise.
		assert (offset - initial_index == sizeForType(ABRecord.INFO));
		
		return offset;
	}
	
	@Override
	public String toString() {
		return "INFO DAILY STAT";
	}
}
