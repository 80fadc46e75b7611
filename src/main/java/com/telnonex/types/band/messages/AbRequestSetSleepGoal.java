/*
 * Request that carries a sleep goal as a big-endian 16-bit minute count followed by one reserved
 * byte, 3 bytes in all.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestSetSleepGoal extends AbRequest
{
	public short totalSleepMinutes;
	public byte reserved;

	public AbRequestSetSleepGoal()
	{
		super(AbMessage.AB_SET_SLEEP_GOAL, 3);
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		DataUtils.int16ToBytesBE(stream, i, this.totalSleepMinutes);
		i+=DataUtils.INT16_BYTES;
		stream[i++] = this.reserved;
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.totalSleepMinutes = (short)DataUtils.bytesToInt16BE(stream, i);
		i+=DataUtils.INT16_BYTES;
		// The reserved byte follows the 2-byte minute count at payload offset 2.
		this.reserved = stream[i++];
		
	}

}
