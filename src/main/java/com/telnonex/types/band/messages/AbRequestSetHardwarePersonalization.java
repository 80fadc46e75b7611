/*
 * Hardware-personalization request: a type byte followed by a variable-length data block held in
 * the 251-byte generic buffer. The two-argument constructor sizes the header to the data it is
 * given, and the default constructor uses the full 252 bytes.
 */
package com.telnonex.types.band.messages;

public class AbRequestSetHardwarePersonalization extends AbRequest
{
	public static final byte AB_HW_PERSONALITY_TYPE_CALENDAR_HAND_POSITION	= 1;
	
	public byte type;
	public byte [] generic = new byte[251];
	public byte [] calendarHandPos = new byte[0x20];
	
	public AbRequestSetHardwarePersonalization()
	{
		super(AbMessage.AB_SET_HARDWARE_PERSONALIZATION, 252);
	}

	public AbRequestSetHardwarePersonalization(int type, byte[] data)
	{
		// The payload length is the type byte plus the data, for example 33 for 32 bytes of data.
		super(AbMessage.AB_SET_HARDWARE_PERSONALIZATION, 1 + data.length);
		this.type = (byte)type;
		System.arraycopy(data, 0, generic, 0, data.length);
		if(type == AB_HW_PERSONALITY_TYPE_CALENDAR_HAND_POSITION)
		{
			System.arraycopy(data, 0, calendarHandPos, 0, data.length);
		}
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		stream[i++] = type;
		// Copies header.len minus 1 bytes, which matches the data length recorded by the
		// constructor.
		System.arraycopy(generic, 0, stream, i, header.len-1);
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		type = stream[i++];
		System.arraycopy(stream, i, generic, 0, header.len-1);
	}

}
