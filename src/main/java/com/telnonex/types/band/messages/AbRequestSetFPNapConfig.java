/*
 * Request that carries a FullpowerNapConfig as two big-endian 16-bit values, default duration then
 * maximum duration in seconds, for a 4-byte payload. fillBytes and readBytes use the same order.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.FullpowerNapConfig;

public class AbRequestSetFPNapConfig extends AbRequest
{
	public final FullpowerNapConfig data;

	public AbRequestSetFPNapConfig()
	{
		super(AbMessage.AB_SET_NAP, 4);
		data = new FullpowerNapConfig();


	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		DataUtils.int16ToBytesBE(stream, i, this.data.defaultDurationSecs);
		// The second value starts at payload offset 2.
		i+= DataUtils.INT16_BYTES;
		DataUtils.int16ToBytesBE(stream, i, this.data.maxDurationSecs);
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.data.defaultDurationSecs = DataUtils.bytesToInt16BE(stream, i);
		i+= DataUtils.INT16_BYTES;
		this.data.maxDurationSecs = DataUtils.bytesToInt16BE(stream, i);
	}

}
