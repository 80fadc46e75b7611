/*
 * Request that pushes an AlertConfig to the band in a 10-byte payload. Type and day mask go as
 * single bytes, then start time, stop time, duration and threshold as big-endian 16-bit values.
 * The data object is final, so callers fill its fields in place before serialisation.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.AlertConfig;

public class AbRequestSetAlert extends AbRequest
{
	public final AlertConfig data;

	public AbRequestSetAlert()
	{
		super(AbMessage.AB_SET_ALERT, 10);
		data = new AlertConfig();

	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		stream[i++] = this.data.type;
		stream[i++] = this.data.dayMask;
		DataUtils.int16ToBytesBE(stream, i, this.data.startTimeMins);
		i+= DataUtils.INT16_BYTES;
		DataUtils.int16ToBytesBE(stream, i, this.data.stopTimeMins);
		i+= DataUtils.INT16_BYTES;
		DataUtils.int16ToBytesBE(stream, i, this.data.durationMins);
		i+= DataUtils.INT16_BYTES;
		// The last field starts at payload offset 8 (two single bytes plus three shorts) and ends
		// at byte 10, as the constructor's length says.
		DataUtils.int16ToBytesBE(stream, i, this.data.threshold);
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.data.type = stream[i++];
		this.data.dayMask = stream[i++];
		this.data.startTimeMins = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.stopTimeMins = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.durationMins = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.threshold = DataUtils.bytesToInt16BE(stream, i);
	}

}
