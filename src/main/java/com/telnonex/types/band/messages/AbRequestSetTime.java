/*
 * Request that sets the band's calendar time field by field. The payload is a big-endian 16-bit
 * year, six single bytes for month, day, day of week, hour, minute and seconds, then a 32-bit GMT
 * offset in seconds, 12 bytes in total.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestSetTime extends AbRequest
{
	public short year;
	public byte month;
	public byte day;
	public byte dow;
	public byte hour;
	public byte minute;
	public byte seconds;
	public int offsetFromGmtSeconds;

	public AbRequestSetTime()
	{
		super(AbMessage.AB_SET_TIME, 12);
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		DataUtils.int16ToBytesBE(stream, i, this.year);
		i+=DataUtils.INT16_BYTES;
		stream[i++] = this.month;
		stream[i++] = this.day;
		stream[i++] = this.dow;
		stream[i++] = this.hour;
		stream[i++] = this.minute;
		stream[i++] = this.seconds;
		// The offset starts at payload byte 8 (2 + 6) and ends at byte 12.
		DataUtils.int32ToBytesBE(stream, i, this.offsetFromGmtSeconds);
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.year = (short)DataUtils.bytesToInt16BE(stream, i);
		i+=DataUtils.INT16_BYTES;
		this.month = stream[i++];
		this.day = stream[i++];
		this.dow = stream[i++];
		this.hour = stream[i++];
		this.minute = stream[i++];
		this.seconds = stream[i++];
		this.offsetFromGmtSeconds = DataUtils.bytesToInt32BE(stream, i);
	}

}
