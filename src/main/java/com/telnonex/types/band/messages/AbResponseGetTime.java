/*
 * Decodes and encodes a 9-byte time payload: a big-endian 32-bit epoch time, a big-endian 32-bit
 * GMT offset in seconds, then the single dow byte.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbResponseGetTime extends AbResponse
{
	public int epochTime;
	public int offsetFromGmtSeconds;
	public byte dow;



	/**
	 * This is the only constructor and it is package-private, so instances are built only by code
	 * in this package that already holds a header.
	 */
	AbResponseGetTime( AbHeader h )
	{
		super( h );
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		epochTime = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;
		offsetFromGmtSeconds = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;
		dow = buffer[ startPos++ ];
	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		DataUtils.int32ToBytesBE( buffer, startPos, epochTime );
		startPos += Integer.SIZE / Byte.SIZE;	
		DataUtils.int32ToBytesBE( buffer, startPos, offsetFromGmtSeconds );
		startPos += Integer.SIZE / Byte.SIZE;	
		buffer[ startPos ] = dow;
	}


}
