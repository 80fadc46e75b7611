/*
 * Carries memory contents in a fixed 252-byte data array; both directions copy all 252 bytes
 * whatever length the header gives.
 */
package com.telnonex.types.band.messages;

public class AbResponseReadMemory extends AbResponse
{
	private final static int MAX_REQ = 252;

	public final byte[] data;

	AbResponseReadMemory( AbHeader h )
	{
		super( h );
		data = new byte[ MAX_REQ ];
	}

	public AbResponseReadMemory( final int len )
	{
		// len goes only to the superclass, and data stays 252 bytes long.
		super( (byte)0x13, len );
		data = new byte[ MAX_REQ ];
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		System.arraycopy( buffer, startPos, data, 0, MAX_REQ );
	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		System.arraycopy( data, 0, buffer, startPos, MAX_REQ );
	}


}
