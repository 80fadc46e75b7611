/*
 * Pairs a 32-bit epoch time in seconds with the inherited recordId, encoded as two big-endian ints
 * in that order.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

import java.util.Date;

public class ABEpochRecord extends ABRecord {

	public int epochTimestamp;

	public ABEpochRecord() {
		super(ABRecord.TIMESTAMP);
	}

	ABEpochRecord(int type, int offset, byte[] src, int index) {
		super(ABRecord.TIMESTAMP, offset);
		assert (type == ABRecord.TIMESTAMP);
		epochTimestamp = DataUtils.bytesToInt32BE(src, index);
		index += 4;
		// The record id is read from the wire into the parent's field, not stored locally.
		recordId = DataUtils.bytesToInt32BE(src, index);
		index += 4;
	}

	@Override
	public int getSize() {
		return 10;
	}

	@Override
	public int toByteArray(byte[] dst, int offset) {
		offset = super.toByteArray(dst, offset);
		DataUtils.int32ToBytesBE(dst, offset, epochTimestamp); offset += 4;
		// Only the low 32 bits of recordId are written, the same width the constructor reads.
		DataUtils.int32ToBytesBE(dst, offset, (int) recordId); offset += 4;
		return offset;
	}
	
	@Override
	public String toString() {
		// The 1000L keeps the multiply in long: 1,700,000,000 times 1000 would overflow an int.
		return "EPOCH: recordId: " + recordId + " time: " + new Date(epochTimestamp * 1000L).toString();
	}

}
