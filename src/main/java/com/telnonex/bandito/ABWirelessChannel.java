/*
 * Adapts a WirelessBand to the ABChannel interface: the PDU write forwards to
 * sendToBandAndGetResponse, while the raw write sends a buffer through send and copies the reply
 * out of a reusable 256-byte receive buffer. Both writes are synchronized on the channel. open
 * reports success, close disconnects the band only when the channel was built with closePort set,
 * and the ioctl overloads return fixed values, perform a disconnect or return the stored stats.
 */
package com.telnonex.bandito;

import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandState;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.OutParam;
import com.telnonex.synchromesh.ABChannel;
import com.telnonex.types.FPError;
import com.telnonex.types.band.IBandStats;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbResponse;

import java.nio.ByteBuffer;

public class ABWirelessChannel extends ABChannel {

	protected final WirelessBand wirelessBand;
	/**
	 * When false, close returns NOERR without disconnecting; the one-argument constructor sets
	 * false.
	 */
	private boolean doClose = false;

    protected Logger logger;

    private static final int RX_BUFFER_LENGTH = 256;
    /**
     * Allocated on the first send and kept for later calls; each ByteBuffer.get advances its
     * position.
     */
    private ByteBuffer inBuffer;

    /**
     * Returned in dest[0] by varargs ioctl request 20; null until setStats is called.
     */
    private IBandStats stats = null;

    public ABWirelessChannel(WirelessBand wBand)
    {
        this(wBand, false);
    }

    public ABWirelessChannel(WirelessBand wBand, boolean closePort)
    {
        wirelessBand = wBand;
        doClose = closePort;
        logger = Logger.getLogger(getClass());
    }

	@Override
	public FPError open() {
		return FPError.NOERR;
	}

	@Override
	public FPError close()
	{
		if (doClose) {
			System.out.println("ABWirelessChannel.close()");
			wirelessBand.disconnect();
		}
		return FPError.NOERR;
	}

	@Override
	public void cancel() {
        logger.debug("Got cancel");
        logger.debug("Cancel done");
    }

	@Override
	public void resetCancel() {
	}

	// True if the low byte of the sum of the first nLen bytes is zero
	private static boolean checksumOk(byte[] buf, int nLen)
	{
		boolean rc = false;
		if (nLen != 0)
		{
			int bySum = 0;
			int n;
			for (n = 0; n < nLen; bySum += buf[n++]);
			bySum &= 0xff;
			if (bySum == 0) rc = true;
		}
		return rc;
	}

	@Override
	public FPError ioctl(int ioctlID, int dest) {

		FPError e = FPError.PARAM_ERR;

		switch (ioctlID)
		{
			// Request 201 disconnects the band; every other request gives PARAM_ERR.
			case 201:
				wirelessBand.disconnect();
				e = FPError.NOERR;
				break;
		}
		return e;

	}


	@Override
	public FPError ioctl(int ioctlID, OutParam<Integer> dest) {

		// Only codes 2, 4, 7 and 32 fill dest, with 1, 10, 10 and 3; any other code or a null dest
		// leaves it unchanged, and NOERR is returned either way.
		if (dest != null)
		{
			switch (ioctlID)
			{

				case 2:
					dest.set(1);
					break;

				case 4:
				case 7:
					dest.set(10);
					break;

				case 32:
					dest.set(3);
					break;


			}
		}
		return FPError.NOERR;

	}

	@Override
	public FPError ioctl(int ioctlID, Object... dest)
	{
		FPError rc = FPError.NOERR;

		if ((dest != null) && (dest.length > 0))
		{
			switch (ioctlID)
			{
				case 20:
					dest[0] = getStats();
					break;
				default:
					rc = FPError.PARAM_ERR;
			}
		}
		return rc;
	}

	@Override
	// Writes an ABRequestClass (PDU) to the band and waits for a
	// response. The response is contained in outPdu.
	public synchronized FPError write(AbRequest PDU, AbResponse[] outPdu,
									  int bandRspTimeoutSecs)
	{
        return wirelessBand.sendToBandAndGetResponse(PDU, outPdu, bandRspTimeoutSecs);
	}

    @Override
	// Writes a buffer of arbitrary size (doesn't have to be one of our standard
	// PDUS) to the band and waits for a response. Response is returned in
	// inBuffer/inBufferLen.
	public synchronized FPError write(ByteBuffer outBuffer, byte[] inBuffer,
									  OutParam<Integer> inBufferLen, int bandRspTimeoutSecs)
	{
		int nLen = 0;
		FPError err = FPError.NOERR;

		if (inBufferLen == null)
			err = FPError.PARAM_ERR;
		else
		{

			if ( outBuffer != null && outBuffer.limit() != 0 )
			{

                if (this.inBuffer == null)
                    this.inBuffer = ByteBuffer.allocate(RX_BUFFER_LENGTH);


                err = wirelessBand.send(outBuffer, this.inBuffer, bandRspTimeoutSecs);

                // The band's state is checked after send, so a call that returned NOERR still
                // becomes LOST_COMM if the band is no longer CONNECTED.
                if(wirelessBand.getState() != WirelessBandState.CONNECTED)
                    err = FPError.LOST_COMM;

			}

			if (FPError.NOERR == err)
			{
				if (inBufferLen != null)
					nLen = inBufferLen.get();

                // inBufferLen carries the requested length in and the copied length out; a request
                // of 300 against a receive limit of 256 copies 256 bytes and reports 256.
                nLen = Math.min(nLen, this.inBuffer.limit());

				if (inBuffer != null)
				{
                    this.inBuffer.get(inBuffer, 0, nLen);
				}
				inBufferLen.set(nLen);
			}
		}
		return err;
	}

    public IBandStats getStats()
    {
        return stats;
    }

    public void setStats(IBandStats stats)
    {
        this.stats = stats;
    }

	@Override
	public ChannelType type() {
		return ChannelType.Wireless;
	}

}
