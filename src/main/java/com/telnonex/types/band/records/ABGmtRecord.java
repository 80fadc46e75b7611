/*
 * Holds a signed 32-bit offset from GMT in seconds, written big-endian after the parent's part.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABGmtRecord extends ABRecord {

	public final static int NOT_SET = -1;
	
	public int offsetFromGmtSecs;
	
	public ABGmtRecord() {
		super(ABRecord.GMT);
	}

	ABGmtRecord(int type, int offset, byte[] src, int index) {
		super(ABRecord.GMT, offset);
		assert (type == ABRecord.GMT);
		// No mask is applied, so negative offsets such as -18000 keep their sign.
		offsetFromGmtSecs = DataUtils.bytesToInt32BE(src, index); index += 4;
	}

	@Override
	public int getSize() {
		return 6;
	}

	@Override
	public int toByteArray(byte[] dst, int offset) {
		offset = super.toByteArray(dst, offset);
		DataUtils.int32ToBytesBE(dst, offset, offsetFromGmtSecs); offset += 4;
		return offset;
	}
	
	@Override
	public String toString() {
		return "GMT: offset: " + offsetFromGmtSecs;
	}

}
