/*
 * Decodes and encodes a 16-byte payload of four big-endian 32-bit ints. On the wire the order is
 * record count, record id, timestamp, then GMT offset in seconds. This differs from the field
 * declaration order, so follow the methods when changing the layout.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbResponseStartGetRecs extends AbResponse
{
	public long	 	recordId;
	public int		recordCount;
	public int		timestamp;
	public int		offsetFromGmtSeconds;


	AbResponseStartGetRecs( AbHeader h )
	{
		super( h );
	}
	public AbResponseStartGetRecs()
	{
		// 16 bytes = four 4-byte ints.
		super( (byte)0x87, 16 );
	}
	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		recordCount = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;
		
		recordId = DataUtils.bytesToInt32BE( buffer, startPos );
		recordId &= ~0L;
		
		startPos += Integer.SIZE / Byte.SIZE;
		timestamp = DataUtils.bytesToInt32BE( buffer, startPos );

		startPos += Integer.SIZE / Byte.SIZE;
		offsetFromGmtSeconds = DataUtils.bytesToInt32BE( buffer, startPos );
	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		DataUtils.int32ToBytesBE( buffer, startPos, recordCount );	
		startPos += Integer.SIZE / Byte.SIZE;
		// The long id is narrowed to its low 32 bits, matching the 4 bytes unpackResponse reads
		// for it.
		DataUtils.int32ToBytesBE( buffer, startPos, (int)recordId );	
		startPos += Integer.SIZE / Byte.SIZE;
		DataUtils.int32ToBytesBE( buffer, startPos, timestamp );	
		startPos += Integer.SIZE / Byte.SIZE;
		DataUtils.int32ToBytesBE( buffer, startPos, offsetFromGmtSeconds );
	}

}
