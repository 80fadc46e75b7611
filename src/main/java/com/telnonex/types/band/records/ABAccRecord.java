/*
 * Holds one accelerometer sample: a 32-bit relative time followed by three 16-bit axis values, all
 * big-endian. The package-private constructor decodes the body from a byte array, and toByteArray
 * writes the same layout after the parent's own bytes, so the two stay mirror images.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABAccRecord extends ABRecord {

	public int relTimeUs;
	public final int[] data = new int[3];
	
	public ABAccRecord() {
		super(ABRecord.RAW_ACC);
	}

	/**
	 * The caller has already consumed the type/offset header, so index points at the 10-byte
	 * body, which is time followed by x, y and z.
	 */
	ABAccRecord(int type, int offset, byte[] src, int index) {
		super(ABRecord.RAW_ACC, offset);
		assert (type == ABRecord.RAW_ACC);
		relTimeUs = DataUtils.bytesToInt32BE(src, index); index += 4;
		// Masking with 0xffff keeps each axis unsigned, so the bytes FF FE become 65534 rather
		// than -2.
		data[0] = DataUtils.bytesToInt16BE(src, index) & 0xffff; index += 2;
		data[1] = DataUtils.bytesToInt16BE(src, index) & 0xffff; index += 2;
		data[2] = DataUtils.bytesToInt16BE(src, index) & 0xffff; index += 2;
	}

	@Override
	public int getSize() {
		// 12 is the 10-byte body plus 2.
		return 12;
	}

	@Override
	public int toByteArray(byte[] dst, int offset) {
		offset = super.toByteArray(dst, offset);
		DataUtils.int32ToBytesBE(dst, offset, relTimeUs); offset += 4;
		DataUtils.int16ToBytesBE(dst, offset, data[0]); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, data[1]); offset += 2;
		DataUtils.int16ToBytesBE(dst, offset, data[2]); offset += 2;
		return offset;
	}

	@Override
	public String toString() {
		return "ACC: relTimeUs: " + relTimeUs + " x: " + data[0] + " y: " + data[1] + " z: " + data[2];
	}

}
