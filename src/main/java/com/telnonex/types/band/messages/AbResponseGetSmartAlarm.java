/*
 * Maps a smart alarm's settings to a 5-byte payload and back, using the SmartAlarmConfig held in
 * data. The order is a big-endian 16-bit start time, a big-endian 16-bit stop time, then one
 * day-mask byte.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.SmartAlarmConfig;

public class AbResponseGetSmartAlarm extends AbResponse
{
	public SmartAlarmConfig data;

	AbResponseGetSmartAlarm(AbHeader h)
	{
		super(h);
		// unpackResponse writes straight into this object's fields, so it must exist before any
		// decode.
		data = new SmartAlarmConfig();
	}

	public AbResponseGetSmartAlarm()
	{
		// 5 bytes = 2 + 2 + 1; keep this in step with the offsets in fillBytes.
		super((byte) 0xA2, 5);
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		data.startTimeMins = DataUtils.bytesToInt16BE(buffer, startPos);
		
		startPos += Short.SIZE / Byte.SIZE;
		data.stopTimeMins = DataUtils.bytesToInt16BE(buffer, startPos);
		
		startPos += Short.SIZE / Byte.SIZE;
		data.dayMask = buffer[startPos++];
	}

	@Override
	protected void fillBytes(byte[] buffer, int pos)
	{
		DataUtils.int16ToBytesBE(buffer, pos, data.startTimeMins);
		
		pos += Short.SIZE / Byte.SIZE;
		DataUtils.int16ToBytesBE(buffer, pos, data.stopTimeMins);
		
		pos += Short.SIZE / Byte.SIZE;
		buffer[pos++] = data.dayMask;
	}

}
