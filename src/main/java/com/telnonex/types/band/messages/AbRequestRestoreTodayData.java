/*
 * Request that sends the day's running totals held in a RestoreTodayData. The payload is four
 * big-endian 32-bit counters (steps, calories, distance, sleep minutes) followed by one reserved
 * byte, 17 bytes in all. fillBytes and readBytes use the same field order, so they must be changed
 * together.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.RestoreTodayData;

public class AbRequestRestoreTodayData extends AbRequest
{
	public RestoreTodayData data;
	public byte reserved;

	public AbRequestRestoreTodayData()
	{
		super(AbMessage.AB_RESTORE_TODAY_DATA, 17);
		// The payload object is created here so that fillBytes and readBytes can use it without a
		// null check.
		data = new RestoreTodayData();
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		DataUtils.int32ToBytesBE(stream, i, this.data.totalDaySteps);
		i+=DataUtils.INT32_BYTES;
		DataUtils.int32ToBytesBE(stream, i, this.data.totalDayCalories);
		i+=DataUtils.INT32_BYTES;
		DataUtils.int32ToBytesBE(stream, i, this.data.totalDayDistanceM);
		i+=DataUtils.INT32_BYTES;
		DataUtils.int32ToBytesBE(stream, i, this.data.totalDaySleepMins);
		i+=DataUtils.INT32_BYTES;
		// The reserved byte sits at payload offset 16, after four 4-byte counters.
		stream[i++] = this.reserved;
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.data.totalDaySteps = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		this.data.totalDayCalories = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		this.data.totalDayDistanceM = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		this.data.totalDaySleepMins = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		this.reserved = stream[i++];
	}

}
