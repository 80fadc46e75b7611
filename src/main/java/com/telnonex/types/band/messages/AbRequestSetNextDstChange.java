/*
 * Request that announces the next daylight-saving change. The payload is a big-endian 32-bit
 * change time, a 32-bit new GMT offset in seconds, a DST flag byte and a 16-bit reserved field, 11
 * bytes in total.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestSetNextDstChange extends AbRequest
{
	public int nextTimeChangeEpoch;
	public int newOffsetFromGmtSeconds;
	public boolean willBeDst;
	public short reserved;

	public AbRequestSetNextDstChange()
	{
		super(AbMessage.AB_SET_NEXT_DST_CHANGE, 11);
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		DataUtils.int32ToBytesBE(stream, i, this.nextTimeChangeEpoch);
		i+=DataUtils.INT32_BYTES;
		DataUtils.int32ToBytesBE(stream, i, this.newOffsetFromGmtSeconds);
		i+=DataUtils.INT32_BYTES;
		// The boolean goes out as 1 or 0, and readBytes treats any nonzero byte as true.
		stream[i++] = (this.willBeDst) ? (byte)1 : (byte)0;
		DataUtils.int16ToBytesBE(stream, i, this.reserved);
		i+=DataUtils.INT16_BYTES;
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.nextTimeChangeEpoch = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		this.newOffsetFromGmtSeconds = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		this.willBeDst = stream[i++]!=0;
		this.reserved = (short)DataUtils.bytesToInt16BE(stream, i);
		i+=DataUtils.INT16_BYTES;
	}

}
