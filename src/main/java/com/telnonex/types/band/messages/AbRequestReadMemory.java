/*
 * Read-memory request with a 6-byte payload: a 4-byte big-endian address, a one-byte read length,
 * then a one-byte source selector such as FROM_SERIAL_FLASH or FROM_MSP430. fillBytes and
 * readBytes walk the same layout.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestReadMemory extends AbRequest
{
	public static final byte FROM_SERIAL_FLASH = (byte)1;
	public static final byte FROM_MSP430 = (byte)2;

	public int address;
	public byte readLen;
	public byte where;

	public AbRequestReadMemory()
	{
		super( AbMessage.AB_READ_MEMORY, 6 );
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int idx = index;
		DataUtils.int32ToBytesBE(stream, idx, address);
		// Moving past the address puts the two single bytes at payload offsets 4 and 5.
		idx += DataUtils.INT32_BYTES;
		stream[idx++] = readLen;
		stream[idx++] = where;
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int idx = index;
		address = DataUtils.bytesToInt32BE(stream, idx);
		idx += DataUtils.INT32_BYTES;
		readLen = stream[idx++];
		where = stream[idx++];
	}

}
