package com.telnonex.types.band.records;

public class ABInfoLocationRecord extends ABInfoRecord {
	
	public ABLocationRecord locationRec;
			
	public ABInfoLocationRecord() {
		super(9);
	}

	ABInfoLocationRecord(int type, int subtype, int seconds, byte[] src, int offset) {
		super(9, 9, seconds);
		assert (type == 9);
		assert (subtype == 9);
		// The location record parses its own body from offset. This record only supplies the info
		// header.
		locationRec = new ABLocationRecord(src, offset);
	}
	
	@Override
	public int toByteArray(byte[] dst, int offset) {
		int initial_index = offset;
		offset = super.toByteArray(dst, offset);
		offset = locationRec.toByteArray(dst, offset);
		// The nested location bytes plus the header must equal the fixed type-9 size.
		assert (offset - initial_index == sizeForType(9));
		return offset;
	}
	
	@Override
	public String toString() {
		return "INFO LOCATION";
	}
}
