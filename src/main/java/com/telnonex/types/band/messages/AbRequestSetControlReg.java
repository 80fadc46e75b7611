/*
 * Request that sets one control register: a single register-number byte followed by a big-endian
 * 16-bit value, 3 bytes in all.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestSetControlReg extends AbRequest
{
	public int regNum;
	public int newValue;

	public AbRequestSetControlReg()
	{
		super(AbMessage.AB_SET_CONTROL_REG, 3);
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		// Only the low 8 bits of regNum are sent, and readBytes sign-extends that byte, so 200
		// reads back as -56.
		stream[i++] = (byte)(regNum&0xFF);
		DataUtils.int16ToBytesBE(stream, i, newValue);
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		regNum = (int)stream[i++];
		newValue = DataUtils.bytesToInt16BE(stream, i);
	}

}
