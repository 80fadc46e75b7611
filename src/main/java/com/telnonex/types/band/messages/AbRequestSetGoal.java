/*
 * Request that sends a GoalConfig in an 11-byte payload. It holds one type byte, then start and
 * stop minutes and the yellow-flash, green-flash and green-solid thresholds as five big-endian
 * 16-bit values. fillBytes and readBytes share this field order, and callers fill the final data
 * object in place.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.GoalConfig;

public class AbRequestSetGoal extends AbRequest
{
	public final GoalConfig data;

	public AbRequestSetGoal()
	{
		super(AbMessage.AB_SET_GOAL, 11);
		// The config is created once and never replaced, so both directions read and write the
		// same object.
		data = new GoalConfig();
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		stream[i++] = this.data.type;
		DataUtils.int16ToBytesBE(stream, i, this.data.startTimeMins);
		i+= DataUtils.INT16_BYTES;
		DataUtils.int16ToBytesBE(stream, i, this.data.stopTimeMins);
		i+= DataUtils.INT16_BYTES;
		DataUtils.int16ToBytesBE(stream, i, this.data.yellowFlashThreshold);
		i+= DataUtils.INT16_BYTES;
		DataUtils.int16ToBytesBE(stream, i, this.data.greenFlashThreshold);
		i+= DataUtils.INT16_BYTES;
		// The offset here is 1 + 4 x 2 = 9, so this short fills bytes 9 and 10, the last of the
		// 11.
		DataUtils.int16ToBytesBE(stream, i, this.data.greenSolidThreshold);
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.data.type = stream[i++];
		this.data.startTimeMins = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.stopTimeMins = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.yellowFlashThreshold = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.greenFlashThreshold = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.greenSolidThreshold = DataUtils.bytesToInt16BE(stream, i);
	}


}
