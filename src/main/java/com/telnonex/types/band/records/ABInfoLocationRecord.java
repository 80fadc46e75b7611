package com.telnonex.types.band.records;

public class ABInfoLocationRecord extends ABInfoRecord {
	
	public ABLocationRecord locationRec;
			
	public ABInfoLocationRecord() {
		super(ABInfoRecord.LOCATION);
	}

	ABInfoLocationRecord(int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, LOCATION, offset);
		assert (type == INFO);
		assert (subtype == LOCATION);
		// The location record parses its own body from index. This record only supplies the info
		// header.
		locationRec = new ABLocationRecord(src, index);
	}
	
	@Override
	public int toByteArray(byte[] dst, int offset) {
		int initial_index = offset;
		offset = super.toByteArray(dst, offset);
		offset = locationRec.toByteArray(dst, offset);
		// The nested location bytes plus the header must equal the fixed type-9 size.
		assert (offset - initial_index == sizeForType(ABRecord.INFO));
		return offset;
	}
	
	@Override
	public String toString() {
		return "INFO LOCATION";
	}
}
