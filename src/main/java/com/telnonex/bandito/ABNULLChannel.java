/*
 * Supplies a channel that does nothing: open, close, every ioctl overload and both write overloads
 * return NOERR without touching their arguments, cancel and resetCancel do nothing, and type
 * reports ChannelType.Null. Callers therefore see every operation succeed, so output parameters
 * such as outPdu, outBuffer or outLength keep whatever values the caller put there.
 */
package com.telnonex.bandito;

import com.telnonex.support.lang.OutParam;
import com.telnonex.synchromesh.ABChannel;
import com.telnonex.types.FPError;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbResponse;

import java.nio.ByteBuffer;

class ABNULLChannel extends ABChannel
{

	public ABNULLChannel()
	{
		// Stub
	}

	@Override
	public FPError open()
	{
		return FPError.NOERR;
	}

	@Override
	public FPError close()
	{
		return FPError.NOERR;
	}

	@Override
	public void cancel()
	{
		// Stub
	}

	@Override
	public void resetCancel()
	{
		// Stub
	}

	@Override
	public FPError ioctl(int req, int dest)
	{
		return FPError.NOERR;
	}

	@Override
	public FPError ioctl(int req, OutParam<Integer> dest)
	{
		return FPError.NOERR;
	}

	@Override
	public FPError ioctl(int req, Object... dest)
	{
		return FPError.NOERR;
	}

	@Override
	public FPError write(AbRequest pdu, AbResponse[] outPdu, int bandRspTimeoutSecs)
	{
		return FPError.NOERR;
	}

	@Override
	public FPError write(ByteBuffer inBuffer, byte[] outBuffer, OutParam<Integer> outLength, int bandRspTimeoutSecs)
	{
		return FPError.NOERR;
	}

	@Override
	public ChannelType type()
	{
		return ChannelType.Null;
	}

}
