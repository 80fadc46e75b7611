/*
 * Reads and writes a payload of two big-endian 32-bit ints at a given buffer offset: a starting
 * record id first, then a record count.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbResponseGetRecsForTime extends AbResponse
{
	public long	 	startingRecordId;
	public int		recordCount;


	AbResponseGetRecsForTime( AbHeader h )
	{
		super( h );
	}
	public AbResponseGetRecsForTime()
	{
		// 8 is the payload size, two 4-byte ints, and matches what fillBytes writes.
		super( (byte)0x86, 8 );
	}
	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		startingRecordId = DataUtils.bytesToInt32BE( buffer, startPos );
		startingRecordId &= ~0L;
		
		startPos += Integer.SIZE / Byte.SIZE;
		recordCount = DataUtils.bytesToInt32BE( buffer, startPos );
	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		// The cast keeps only the low 32 bits of the long id, the same 4 bytes unpackResponse
		// reads for it.
		DataUtils.int32ToBytesBE( buffer, startPos, (int)startingRecordId );	
		startPos += Integer.SIZE / Byte.SIZE;
		DataUtils.int32ToBytesBE( buffer, startPos, recordCount );	
	}

}
