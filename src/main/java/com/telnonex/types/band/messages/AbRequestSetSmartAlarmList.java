/*
 * Request that carries a fixed table of eight smart-alarm slots, each holding start minutes, stop
 * minutes and a day mask. fillBytes writes every slot and zero-fills null ones. readBytes creates
 * a fresh SmartAlarmConfig for each slot it can read.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.SmartAlarmConfig;

public class AbRequestSetSmartAlarmList extends AbRequest
{
	public static final int MAX_SUPPORTED_SMART_ALARMS = 8;
	
	public final SmartAlarmConfig[] data;

	public AbRequestSetSmartAlarmList()
	{
		// The payload is 8 slots of two shorts and one byte each, which is 40 bytes.
		super(AbMessage.AB_SET_SMART_ALARM_LIST, MAX_SUPPORTED_SMART_ALARMS*(DataUtils.SHORT_BYTES*2+DataUtils.BYTE_BYTES));

		data = new SmartAlarmConfig[MAX_SUPPORTED_SMART_ALARMS];
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		// Walking the whole array keeps every slot at offset 5 x slot index, so the layout stays
		// fixed even when some slots are empty.
		for (SmartAlarmConfig d : this.data)
		{
			if (d != null)
			{
				DataUtils.int16ToBytesBE(stream, i, d.startTimeMins);
				i+= DataUtils.INT16_BYTES;
				DataUtils.int16ToBytesBE(stream, i, d.stopTimeMins);
				i+= DataUtils.INT16_BYTES;
				stream[i++] = d.dayMask;
			}
			else
			{
				// empty slot is sent as zeros
				stream[i++] = 0;
				stream[i++] = 0;
				stream[i++] = 0;
				stream[i++] = 0;
				stream[i++] = 0;
			}
		}
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		for (int r = 0; r < this.data.length; r++)
		{
			// A slot is parsed only if five bytes remain in the array; otherwise its entry is left
			// unchanged and i does not advance.
			if((i+5)<=stream.length)
			{
				SmartAlarmConfig d = new SmartAlarmConfig();
				d.startTimeMins = DataUtils.bytesToInt16BE(stream, i);
				i+=DataUtils.INT16_BYTES;
				d.stopTimeMins = DataUtils.bytesToInt16BE(stream, i);
				i+= DataUtils.INT16_BYTES;
				d.dayMask = stream[i++];
				this.data[r] = d;
			}
		}
	}

}
