/*
 * Runs one request/response transfer at a time with a band and turns link events into listener
 * calls. send fills the shared buffers and flags under sendReceiveCompleteSemaphore, lets the
 * subclass push chunks, then waits until sendComplete and receiveComplete are both set, the link
 * drops, or the timeout passes; disconnectBandCleanup and shutdown wake it early.
 * sendToBandAndGetResponse adds framing and checksum checks on top. post runs listener calls on
 * the user executor if one is set, else on the central one.
 */
package com.telnonex.bandwireless;

import com.telnonex.support.DataUtils;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;
import com.telnonex.types.FPError;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbResponse;
import com.telnonex.types.commandstatus.CommandStatus;
import com.telnonex.types.commandstatus.CommandStatusBandConfigData;
import com.telnonex.types.commandstatus.CommandStatusIDs;

import java.nio.ByteBuffer;

/**
 * Platform independent part of one band: the request/response transfer over the data channel,
 * the connection state, and the events for its WirelessBandListener. A subclass moves the bytes
 * (sendAnyPendingChunk) and feeds received data into mInData.
 */
public abstract class WirelessBand
{
	private static final Logger log = Logger.getLogger(WirelessBand.class);

	/** Size of the buffer a response PDU is received into. */
	private static final int RESPONSE_BUFFER_SIZE = 256;

	protected WirelessBandManager manager;
	protected WirelessBandState state = WirelessBandState.UNCONNECTED;
	/**
	 * Negative infinity until setRSSI gives a reading.
	 */
	public double RSSI = Double.NEGATIVE_INFINITY;
	protected String name;
	protected String uuid;

	/** Values from the band's advertisement; -1 while unknown. */
	public String serial;
	public int brandId = -1;
	public int modelId = -1;

	/**
	 * Set for each transfer by send. It is a duplicate, so the subclass moves its own position and
	 * leaves the caller's buffer position unchanged.
	 */
	protected ByteBuffer mOutData;
	/**
	 * The caller's buffer, cleared by send; its capacity bounds the response.
	 */
	protected ByteBuffer mInData;
	/**
	 * True at the start of every transfer.
	 */
	protected boolean firstSegment;
	/**
	 * Incremented once per send, including sends that time out.
	 */
	protected int sequenceNumber;
	/**
	 * Guarded by sendReceiveCompleteSemaphore; a set flag turns a completed transfer into BAD_RSP.
	 */
	protected boolean transactionError;
	protected boolean transactionInProcess;
	protected final Object sendReceiveCompleteSemaphore = new Object();
	/**
	 * send waits until both this and receiveComplete are true.
	 */
	protected boolean sendComplete;
	protected boolean receiveComplete;

	/** One transfer at a time, whichever channel it comes from. */
	private final Object transferLock = new Object();

	private WirelessBandListener listener;
	private ExecutorLoggingService userExecutor;
	private CommandStatusBandConfigData configData;
	private boolean reserved;
	/**
	 * Set by disconnect and cleared by connect; disconnectBandCleanup reads and clears it to tell
	 * the listener whether the drop was asked for.
	 */
	private boolean disconnectRequested;

	protected WirelessBand(WirelessBandManager manager)
	{
		this.manager = manager;
	}

	public String getUUID() { return uuid; }
	public String getName() { return name; }
	public double getRSSI() { return RSSI; }
	public void setRSSI(int rssi) { RSSI = rssi; }
	public WirelessBandState getState() { return state; }
	public WirelessBandManager getManager() { return manager; }

	public void setBandListener(WirelessBandListener l)
	{
		listener = l;
	}

	public void setUserExecutor(ExecutorLoggingService q)
	{
		userExecutor = q;
	}

	/**
	 * Marks the band as taken by a finder or a sync helper.
	 */
	public void reserve()
	{
		reserved = true;
	}

	public void connect()
	{
		disconnectRequested = false;
		manager.connectToWirelessBand(this);
	}

	/**
	 * Asks the manager to drop the link; the listener then gets disconnected(band, true).
	 */
	public void disconnect()
	{
		// Nothing to drop, so in this case the listener gets no disconnected event.
		if (state == WirelessBandState.UNCONNECTED)
			return;
		disconnectRequested = true;
		manager.cancelDeviceConnection(this);
	}

	/**
	 * The last band configuration the band reported, or null.
	 */
	public CommandStatusBandConfigData getConfigData()
	{
		return configData;
	}

	/**
	 * Sends the bytes remaining in out and waits until they are all written and a whole response
	 * has arrived in "in" (flipped for reading).
	 */
	public FPError send(ByteBuffer out, ByteBuffer in, int timeoutSecs)
	{
		// A second caller blocks here until the current transfer ends, including by timeout.
		synchronized (transferLock)
		{
			if (state != WirelessBandState.CONNECTED)
				return FPError.LOST_COMM;

			synchronized (sendReceiveCompleteSemaphore)
			{
				mOutData = out.duplicate();
				mInData = in;
				// Clearing drops whatever the buffer held before.
				in.clear();
				firstSegment = true;
				sequenceNumber++;
				transactionError = false;
				sendComplete = false;
				receiveComplete = false;
				transactionInProcess = true;
			}

			// Called outside the semaphore, so completion callbacks can take it while the first
			// chunk goes out.
			sendAnyPendingChunk();

			// 5 seconds gives a deadline 5000 ms ahead; the long multiply keeps large timeouts
			// from overflowing int.
			long deadline = System.currentTimeMillis() + timeoutSecs * 1000L;
			synchronized (sendReceiveCompleteSemaphore)
			{
				// The loop checks again after every wake-up, so spurious wake-ups and notifyAll
				// from cleanup are handled.
				while (!(sendComplete && receiveComplete) && state == WirelessBandState.CONNECTED)
				{
					long left = deadline - System.currentTimeMillis();
					if (left <= 0)
						break;
					try
					{
						sendReceiveCompleteSemaphore.wait(left);
					}
					catch (InterruptedException e)
					{
						// wait cleared the thread's interrupt flag when it threw.
						transactionInProcess = false;
						return FPError.INTERRUPT;
					}
				}
				transactionInProcess = false;
				// Checked before the state, so a transfer that completed just as the link dropped
				// still counts.
				if (sendComplete && receiveComplete)
					return transactionError ? FPError.BAD_RSP : FPError.NOERR;
			}
			if (state != WirelessBandState.CONNECTED)
				return FPError.LOST_COMM;
			log.warn("Band " + uuid + " did not answer within " + timeoutSecs + " s");
			return FPError.TIMEOUT;
		}
	}

	/**
	 * Sends one request PDU and unpacks the band's answer into outRsp[0].
	 */
	public FPError sendToBandAndGetResponse(AbRequest pdu, AbResponse[] outRsp, int timeoutSecs)
	{
		// The response buffer is RESPONSE_BUFFER_SIZE bytes, so longer answers do not fit.
		ByteBuffer in = ByteBuffer.allocate(RESPONSE_BUFFER_SIZE);
		FPError rc = send(ByteBuffer.wrap(pdu.getByteStream()), in, timeoutSecs);
		if (rc != FPError.NOERR)
			return rc;

		int n = in.remaining();
		// Kept at full size: some responses unpack a fixed-size payload whatever their length.
		byte[] rsp = new byte[RESPONSE_BUFFER_SIZE];
		in.get(rsp, 0, Math.min(n, RESPONSE_BUFFER_SIZE));
		// id, length, payload and the checksum byte
		if (n < 3 || (rsp[1] & 0xFF) + 3 > n)
		{
			log.error("Short response: " + n + " bytes");
			return FPError.BAD_RSP;
		}
		// Bytes past the frame are ignored from here on.
		n = (rsp[1] & 0xFF) + 3;
		// Passes n - 1, the position of the last byte of the frame, which is the checksum byte.
		if (!DataUtils.checkChecksum(rsp, n - 1))
		{
			log.error("Response checksum error");
			return FPError.CHECKSUM;
		}
		AbResponse response = AbResponse.getResponse(rsp);
		if (response == null)
			return FPError.BAD_RSP;
		// outRsp may be null or empty when the caller wants only the status.
		if (outRsp != null && outRsp.length > 0)
			outRsp[0] = response;
		return FPError.NOERR;
	}

	/**
	 * Called when the last segment of the outgoing data has been written.
	 */
	protected void sendComplete()
	{
		// The waiter needs both flags, so waking it earlier would only send it back to waiting.
		synchronized (sendReceiveCompleteSemaphore)
		{
			sendComplete = true;
			if (receiveComplete)
				sendReceiveCompleteSemaphore.notify();
		}
	}

	/**
	 * A block from the band's status or steps channel: an authentication request goes to
	 * authenticationResponse with the reply to write back, the rest to receivedFrom. A band
	 * configuration is also kept for getConfigData.
	 */
	protected void processCommandStatus(CommandStatus cs)
	{
		// An authentication request is answered through authenticationResponse only and never
		// reaches receivedFrom; the reply carries the same data.
		if (cs.id == CommandStatusIDs.NOTF_ID_REQUEST_AUTH_RESPONSE)
		{
			final CommandStatus reply = new CommandStatus();
			reply.id = CommandStatusIDs.ID_SET_AUTH_RESPONSE;
			reply.data = cs.data;
			post(new Runnable()
			{
				@Override
				public void run()
				{
					WirelessBandListener l = listener;
					if (l != null)
						l.authenticationResponse(WirelessBand.this, reply);
				}
			});
			return;
		}
		// A new object built from the data is kept, not the received one.
		if (cs.id == CommandStatusIDs.NOTF_ID_BAND_CONFIGURATION && cs.data instanceof CommandStatusBandConfigData)
			configData = new CommandStatusBandConfigData((CommandStatusBandConfigData) cs.data);

		final CommandStatus received = cs;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				WirelessBandListener l = listener;
				if (l != null)
					l.receivedFrom(WirelessBand.this, received);
			}
		});
	}

	/**
	 * The link is up and the notifications are enabled.
	 */
	public void bandIsConnected()
	{
		// The state is set before the event is posted, so the listener already sees CONNECTED.
		state = WirelessBandState.CONNECTED;
		log.info("Band " + uuid + " connected");
		post(new Runnable()
		{
			@Override
			public void run()
			{
				WirelessBandListener l = listener;
				if (l != null)
					l.connected(WirelessBand.this);
			}
		});
	}

	public void bandConnectionFailed()
	{
		state = WirelessBandState.UNCONNECTED;
		log.info("Band " + uuid + " failed to connect");
		post(new Runnable()
		{
			@Override
			public void run()
			{
				WirelessBandListener l = listener;
				if (l != null)
					l.connectingFailed(WirelessBand.this);
			}
		});
	}

	/**
	 * The link is down: a waiting transfer is released and the listener is told whether
	 * disconnect() asked for it.
	 */
	public void disconnectBandCleanup(boolean clean)
	{
		// The state is set before the wake-up below, so a waiting send leaves its loop and returns
		// LOST_COMM.
		state = WirelessBandState.UNCONNECTED;
		// Read and cleared in one place, so a later unrequested drop reports false.
		final boolean intentional = disconnectRequested;
		disconnectRequested = false;
		log.info("Band " + uuid + " disconnected (clean: " + clean + ", intentional: " + intentional + ")");
		synchronized (sendReceiveCompleteSemaphore)
		{
			// notifyAll, so any thread waiting in send wakes up.
			sendReceiveCompleteSemaphore.notifyAll();
		}
		post(new Runnable()
		{
			@Override
			public void run()
			{
				WirelessBandListener l = listener;
				if (l != null)
					l.disconnected(WirelessBand.this, intentional);
			}
		});
	}

	public abstract void sendAnyPendingChunk();

	public abstract void kickStart();

	public abstract void releaseResources();

	public void shutdown()
	{
		// Events already posted find a null listener when they run and do nothing.
		listener = null;
		userExecutor = null;
		state = WirelessBandState.UNCONNECTED;
		synchronized (sendReceiveCompleteSemaphore)
		{
			sendReceiveCompleteSemaphore.notifyAll();
		}
	}

	private void post(Runnable r)
	{
		// Read once, so a concurrent shutdown cannot null it between the check and the submit.
		ExecutorLoggingService q = userExecutor;
		if (q != null)
			q.submit(r);
		else
			ExecutorLoggingService.getCentralExecutor().submit(r);
	}
}
