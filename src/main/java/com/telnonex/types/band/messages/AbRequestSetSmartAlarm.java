/*
 * Request that carries one SmartAlarmConfig in a 5-byte payload: big-endian 16-bit start and stop
 * minutes, then a day-mask byte. The final data object is created in the constructor and filled in
 * place before serialisation.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.SmartAlarmConfig;

public class AbRequestSetSmartAlarm extends AbRequest
{
	public final SmartAlarmConfig data;

	public AbRequestSetSmartAlarm()
	{
		super(AbMessage.AB_SET_SMART_ALARM, 5);
		data = new SmartAlarmConfig();
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		DataUtils.int16ToBytesBE(stream, i, this.data.startTimeMins);
		i+= DataUtils.INT16_BYTES;
		DataUtils.int16ToBytesBE(stream, i, this.data.stopTimeMins);
		i+= DataUtils.INT16_BYTES;
		// The day mask sits at payload offset 4.
		stream[i++] = this.data.dayMask;
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.data.startTimeMins = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.stopTimeMins = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.dayMask = stream[i++];
	}

}
