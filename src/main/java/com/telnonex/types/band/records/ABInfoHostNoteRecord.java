/*
 * Holds a sub-subtype byte and a 14-byte buffer that callers view as 32-bit, 16-bit or single-byte
 * slots. Two write paths share toByteArrayCore. Only toByteArray checks the total size.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoHostNoteRecord extends ABInfoRecord {

	public static final int DEL_RECORDING = 1;
	
	public int subSubType;
	/**
	 * The 14 bytes are shared by all three slot views, so a setInt on slot 0 overwrites 16-bit
	 * slots 0 and 1 and byte slots 0 to 3.
	 */
	private final byte[] bytes = new byte[14];
	
	public ABInfoHostNoteRecord() {
		super(ABInfoRecord.HOST_NOTE);
	}
	
	ABInfoHostNoteRecord (int type, int subtype, int offset, byte[] src, int index) {
		super(INFO, HOST_NOTE, offset);
		assert (type == INFO);
		assert (subtype == HOST_NOTE);
		
		subSubType = src[index++] & 0xff;
		System.arraycopy(src, index, bytes, 0, bytes.length); index += bytes.length; 
	}
	
	public int getInt(int slot) {
		// Slots 0 to 2 map to byte offsets 0, 4 and 8, so slot 2 covers bytes 8 to 11. Any other
		// slot yields 0.
		if (slot < 0 || slot > 2) return 0;
		return (int)DataUtils.bytesToInt32(bytes, slot * 4);
	}
	
	public int getInt16(int slot) {
		// Slot 6 covers bytes 12 and 13, the last two of the buffer.
		if (slot < 0 || slot > 6) return 0;
		return (int)DataUtils.bytesToInt16(bytes, slot * 2);
	}
	
	public byte getByte(int slot) {
		if (slot < 0 || slot > 13) return 0;
		return bytes[slot];
	}
	
	public void setInt(int value, int slot) {
		// An out-of-range slot is ignored silently rather than raising an error.
		if (slot < 0 || slot > 2) return;
		DataUtils.int32ToBytes(bytes, slot * 4, value);
	}
	
	public void setInt16(int value, int slot) {
		if (slot < 0 || slot > 6) return;
		DataUtils.int16ToBytes(bytes, slot * 2, value);
	}
	
	public void setByte (int value, int slot) {
		if (slot < 0 || slot > 13) return;
		bytes[slot] = (byte)value;
	}
	
	@Override
	public int toByteArray(byte[] dst, int offset) {
		int initial_index = offset;
		// The parent header is written first, and its returned offset is where the core body
		// starts.
		offset = toByteArrayCore(dst, super.toByteArray(dst, offset));
		assert (offset - initial_index == sizeForType(ABRecord.INFO));
		return offset;
	}
	
	@Override
	public int toByteArrayEmbeddedForBand (byte[] dst, int offset) {
		// This path omits the size assert that toByteArray performs.
		return toByteArrayCore(dst, super.toByteArrayEmbeddedForBand(dst, offset));
	}
	
	private int toByteArrayCore(byte[] dst, int offset) {
	
		dst[offset++] = (byte)subSubType;
		System.arraycopy(bytes, 0, dst, offset, bytes.length); offset += bytes.length;
	
		return offset;		
	}
	
	@Override
	public String toString() {
		return "INFO HOST NOTE";
	}

}
