/*
 * Decodes and encodes a payload of one leading code byte, kept in code, followed by header.len - 1
 * raw bytes kept in data.
 */
package com.telnonex.types.band.messages;

public class AbResponseMonitorIoctl extends AbResponse
{
	public static final int MON_IOCTL_RC_OK = 0x00;
	public static final int MON_IOCTL_ENTER_MON = 0x01;
	public static final int MON_IOCTL_PING = 0x02;
	public static final int MON_IOCTL_REBOOT = 0x03;

	private static final int PAYLOAD_SIZE = 251;

	public final byte[] data;
	private int code;

	AbResponseMonitorIoctl( AbHeader h )
	{
		super( h );
		data = new byte[ h.len ];
	}
	
	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		// The byte is sign-extended into the int, so 0xFF reads as -1; the cast in fillBytes turns
		// it back into the same byte.
		code = buffer[startPos++];
		// header.len must be at least 1, because a negative length makes arraycopy throw.
		System.arraycopy( buffer, startPos, data, 0, header.len - 1 );
	}
	
	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		buffer[startPos++] = (byte)code;
		System.arraycopy( data, 0, buffer, startPos, header.len - 1 );
	}

}
