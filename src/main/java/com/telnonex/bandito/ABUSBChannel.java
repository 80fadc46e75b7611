/*
 * Supplies a USB HID channel whose transport calls only report status: open, close and both writes
 * return NOERR without sending anything or filling any output, and type reports
 * ChannelType.USBHid.
 */
package com.telnonex.bandito;

import com.telnonex.support.lang.OutParam;
import com.telnonex.synchromesh.ABChannel;
import com.telnonex.types.FPError;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbResponse;

import java.nio.ByteBuffer;

class ABUSBChannel extends ABChannel
{
	private boolean cancel;

	public ABUSBChannel()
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
		cancel = true;
	}

	@Override
	public void resetCancel()
	{
		cancel = false;
	}

	@Override
	public FPError ioctl(int req, int dest)
	{
		FPError rc = FPError.NOERR;
		switch (req)
		{
		// Only request code 100 is accepted by the int form, returning NOERR; every other code
		// gives PARAM_ERR, as do all requests to the OutParam and varargs forms, which leave dest
		// untouched.
		case 100:
		{
			return rc;
		}
		default:
			rc = FPError.PARAM_ERR;
			break;
		}
		return rc;
	}

	@Override
	public FPError ioctl(int req, OutParam<Integer> dest)
	{
		return FPError.PARAM_ERR;
	}

	@Override
	public FPError ioctl(int req, Object... dest)
	{
		return FPError.PARAM_ERR;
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
		return ChannelType.USBHid;
	}
}
