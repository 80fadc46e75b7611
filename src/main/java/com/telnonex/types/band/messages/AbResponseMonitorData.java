/*
 * Carries a raw payload of header.len bytes, copied unchanged into data on decode and back into
 * the buffer on encode.
 */
package com.telnonex.types.band.messages;

public class AbResponseMonitorData extends AbResponse
{
	private static final int PAYLOAD_SIZE = 252;

	public final byte[] data;

	AbResponseMonitorData( AbHeader h )
	{
		super( h );
		// The array is sized from the incoming header's length, the count both copies below move.
		data = new byte[ h.len ];
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		System.arraycopy( buffer, startPos, data, 0, header.len );
	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		System.arraycopy( data, 0, buffer, startPos, header.len );
	}
}
