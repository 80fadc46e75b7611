/*
 * Holds a fixed 8-byte payload, copied unchanged between responseData and the buffer in both
 * directions; the public constructor passes 0x99 and a length of 8.
 */
package com.telnonex.types.band.messages;

public class AbResponseMonitorDirectCommand extends AbResponse
{
	private static final int MAX_REQ_LEN = 8;
	public final byte[] responseData = new byte[ MAX_REQ_LEN ];


	AbResponseMonitorDirectCommand( AbHeader h )
	{
		super( h );
	}

	public AbResponseMonitorDirectCommand( )
	{
		super( (byte)0x99, MAX_REQ_LEN );
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		// Always moves 8 bytes, whatever length the header carries.
		System.arraycopy( buffer, startPos, responseData, 0, MAX_REQ_LEN );
	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		System.arraycopy( responseData, 0, buffer, startPos, MAX_REQ_LEN );
	}

}
