/*
 * Request that sets the time as two big-endian 32-bit values, a UTC time and an offset from GMT in
 * seconds, in an 8-byte payload. fillBytes and readBytes handle the two values in the same order.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestSetTimeV2 extends AbRequest
{
	public int timeUTC;
	public int offsetFromGmtSeconds;

	public AbRequestSetTimeV2()
	{
		super(AbMessage.AB_SET_TIME_V2, 8);
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		DataUtils.int32ToBytesBE(stream, i, this.timeUTC);
		i+=DataUtils.INT32_BYTES;
		DataUtils.int32ToBytesBE(stream, i, this.offsetFromGmtSeconds);
		i+=DataUtils.INT32_BYTES;
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.timeUTC = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		this.offsetFromGmtSeconds = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
	}

}
