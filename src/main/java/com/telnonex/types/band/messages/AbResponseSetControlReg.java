/*
 * Carries one big-endian 16-bit value, oldValue, as a 2-byte payload; the public constructor
 * derives that 2 from Short.SIZE / Byte.SIZE.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbResponseSetControlReg extends AbResponse
{
	public int oldValue;


	AbResponseSetControlReg( AbHeader h )
	{
		super( h );
	}

	public AbResponseSetControlReg( )
	{
		super( (byte)0x91, (Short.SIZE / Byte.SIZE) );
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		// Only the 2 bytes at startPos are read; the int field holds whatever bytesToInt16BE
		// returns for them.
		oldValue = DataUtils.bytesToInt16BE( buffer, startPos );
	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		DataUtils.int16ToBytesBE( buffer, startPos, oldValue );
	}


}
