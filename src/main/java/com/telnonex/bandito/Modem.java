package com.telnonex.bandito;

import com.telnonex.activeband.BandStats;
import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ABError;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbRequestChannelNegotiation;
import com.telnonex.types.band.messages.AbResponse;
import com.telnonex.types.band.messages.AbResponseChannelNegotiation;
import com.telnonex.types.modem.BoardRev;
import com.telnonex.types.modem.ModemAudioSession;
import com.telnonex.types.modem.ModemAudioSessionListener;
import com.telnonex.types.modem.ModemCapabilities;
import com.telnonex.types.modem.ModemDefs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Singleton bridge between the band protocol and a ModemAudioSession. The session reports back
 * through the listener callbacks, which set the io flags and notify COMM_LOOP to wake the thread
 * blocked in start() or writePdu().
 */
public class Modem implements ModemAudioSessionListener {
	final ModemAudioSession audioSession;
	private final Object COMM_LOOP = new Object();
	private ModemListener listener;
	private ModemCapabilities modemCaps;
	private int receivedByteCount;
	private boolean ioError, ioInterrupt, ioUserCancel, ioComplete,
			ioTransferError, startFinish, stopFinish;
	int modemRetryCount;
	private final byte[] receivedData;
	private int modemTxSyncCount;
	
	private ABError ioErrorCode;
	private final BandStats stats;

	private static Modem singleton;

	private static final int MODEM_TX_RX_RETRY_COUNT = 3;
	private static final Logger log = Logger.getLogger(Modem.class);

	/**
	 * If either implementation class cannot be found or invoked, the exception is swallowed and
	 * the field stays null. Later calls on audioSession or modemCaps would then throw
	 * NullPointerException.
	 */
	private Modem() {
		// look up the audio session and modem capabilities implementations by reflection
		ModemAudioSession tempAudioSession = null;
		try { 
			Class<?> c = Class.forName("com.telnonex.modem.ModemAudioSessionImpl");
		    Method method = c.getMethod("getInstance");
		    tempAudioSession = (ModemAudioSession)method.invoke(null);
		    // Registering here means the callbacks can arrive before the constructor finishes.
		    tempAudioSession.setModemAudioSessionListener(this);
		} catch (ClassNotFoundException | NoSuchMethodException 
				| IllegalAccessException | InvocationTargetException e) { }
		audioSession = tempAudioSession;
	    ModemCapabilities tempCaps = null;
	    try {
	    	Class<?> c = Class.forName("com.telnonex.modem.ModemCapabilitiesImpl");
	    	Method method = c.getMethod("getModemCapabilities");
	    	tempCaps = (ModemCapabilities)method.invoke(null);
	    } catch(ClassNotFoundException | NoSuchMethodException
	    		| IllegalAccessException | InvocationTargetException e) { }
		modemCaps = tempCaps;
		modemRetryCount = 3;
		// Every transfer's response is written into this one 256 byte buffer, which is reused
		// across calls.
		receivedData = new byte[256];

		modemTxSyncCount = 2;
		ioErrorCode = ABError.NOERR;
		stats = new BandStats();
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two instances and register two
	 * listeners on the audio session.
	 */
	public synchronized static Modem sharedModem() {
		if (singleton == null) {
			singleton = new Modem();
		}
		return singleton;
	}

	/** take care of channel negotiation
	 * @param channelNegotiationOut  will contain any channeg params the band has to report
	 * @param bandHwVersion  band hardware version reported during channel negotiation
	 * @param bandMaxFsk  fastest fsk supported by band
	 * @return  success or failure
	 */
	ABError sendChannelNegotiationPacket(AbResponseChannelNegotiation[] channelNegotiationOut, BoardRev[] bandHwVersion, ModemDefs.ModemRxMode[] bandMaxFsk)
	{
		ABError e = ABError.NOERR;
		AbRequestChannelNegotiation chanNegReq = new AbRequestChannelNegotiation();
		AbResponse[] pduOut = new AbResponse[1];
		int rxLen[] = new int[1];


		log.debug( "Modem: %.2f s: ---> sendChanNegPkt", getUtcNow() );

		ABError rc = ABError.NOERR;

			// build the request manually
			int len = 0;
			// The request is a series of id/value fields: field 1 is protocol 1, field 2 is the
			// two bytes 0x10 0x00, and field 3 is the host rx rate. The header len comes to 7.
			chanNegReq.data[len++] = (byte) 1;
			chanNegReq.data[len++] = (byte) 1;

			chanNegReq.data[len++] = (byte) 2;
			chanNegReq.data[len++] = (byte) 0x10;

			chanNegReq.data[len++] = (byte) 0x00;

			chanNegReq.data[len++] = (byte) 3;
			chanNegReq.data[len++] = (byte) modemCaps.getHostRxMode().getRate();

			chanNegReq.header.len = len;

			// give the band extra syncs before sending the channeg
			modemTxSyncCount = 5;
			rc = writePdu( chanNegReq, pduOut, 1 );
			modemTxSyncCount = 2;

			if( rc != ABError.NOERR )
			{
				log.error( "Modem: %.2f s: writePdu() returned error %s", getUtcNow(), rc.toString() );
			}
			else
			{

				// examine response packet

				boolean packetOk = false;				// individual packet is ok flag

				// An id of 0xff is treated as a NAK, and this check runs before the response bit
				// is masked off.
				if( pduOut[0].header.id == (byte) 0xff )
				{
					log.error( "Modem: %.2f s: NAK from band", getUtcNow() );
					rc = ABError.NAK;
				}
				else
				{
					// remove response bit
					pduOut[0].header.id &= ~0x80;
					if( pduOut[0].header.id == chanNegReq.header.id && pduOut[0].header.len > 0 )
					{
						log.debug( "Modem: %.2f s: response is good!", getUtcNow() );
						packetOk = true;

					}
					else
					{
						log.error( "Modem: %.2f s: invalid response from band", getUtcNow() );
						rc = ABError.BAD_RSP;
					}
				}

				if( packetOk )
				{
					// validate the channeg data, verify protocol is ok
					// and assign other misc items to output params

					// validate the protocol
					int responseIndex = 0;
					boolean protocolOK = false;

					channelNegotiationOut[0] = (AbResponseChannelNegotiation)pduOut[0];

					// Each field id advances responseIndex past its own value bytes. An unknown id
					// or a protocol mismatch jumps to len to end the scan. Field 2 reads index+1
					// without checking that it is within len.
					while( responseIndex < channelNegotiationOut[0].header.len )
					{
						switch( (int) channelNegotiationOut[0].data[responseIndex] )
						{
							case 1:
								responseIndex++;
								if( channelNegotiationOut[0].data[responseIndex] == 1 )
								{
									log.info("Modem: %.2f s: channeg protocols agree:%d!", getUtcNow(), (byte) 1);
									responseIndex++;
									protocolOK = true;				// did find our protocol, this field is good
								}
								else
								{
									log.error("Modem: %.2f s: channeg protocols do not agree: req=%d resp=%d", getUtcNow(), (byte) 1, channelNegotiationOut[0].data[responseIndex]);
									rc = ABError.BAD_CHANPROT;
									responseIndex = channelNegotiationOut[0].header.len;
								}
								break;

							case 2:
								responseIndex++;
								// The two bytes are read big-endian and masked to unsigned. For
								// example, 0x01 0x02 gives code 0x0102, which is 258.
								bandHwVersion[0] = BoardRev.getRevForCode( (((int) channelNegotiationOut[0].data[responseIndex] & 0x00ff) << 8 ) | ((int) channelNegotiationOut[0].data[responseIndex+1] & (int) 0x00ff) );
								log.info("Modem: %.2f s: BAND hardware version = %s", getUtcNow(), bandHwVersion[0].toString() );
								responseIndex += 2;
								break;

							case 3:
								responseIndex++;
								bandMaxFsk[0] = ModemDefs.ModemRxMode.getModeForRate( channelNegotiationOut[0].data[responseIndex] );
								log.info("Modem: %.2f s: BAND max FSK = %s", getUtcNow(), bandMaxFsk[0].toString() );
								responseIndex++;
								break;

							default:
								log.error("Modem: %.2f s: ERROR: found INVALID channeg ID:%d", getUtcNow(), channelNegotiationOut[0].data[responseIndex]);
								rc = ABError.BAD_CHAN_ID;
								responseIndex = channelNegotiationOut[0].header.len;
								break;
						}
					}

					// A reply without field 1 fails even when every other field parsed.
					if( !protocolOK ) {
						log.error("Modem: %.2f s: never found channeg protocols field", getUtcNow());
						rc = ABError.BAD_CHANPROT;
					}
				}


				// rxLen is never filled, so this always logs 0.
				log.debug( "Modem: %.2f s: ---> sendChanNegPkt response len=%d rc=%s packetOK=%b", getUtcNow(), rxLen[0], rc.toString(), packetOk );
			}

		return rc;
	}



	/**
	 * Runs one negotiation. On success it pushes the band's hardware revision and max FSK into
	 * modemCaps, using the defaults below for any field the band omitted.
	 */
	ABError doChannelNegotiation()
	{
		ABError e = ABError.NOERR;

		log.debug("Modem: %.2f s:  ---<< START CHANNEL NEGOTIATION >>---", getUtcNow());

		AbResponseChannelNegotiation[] chanNegResp = new AbResponseChannelNegotiation[1];
		BoardRev[] bandHwVersion = new BoardRev[1];
		ModemDefs.ModemRxMode[] bandMaxFsk = new ModemDefs.ModemRxMode[1];
		bandHwVersion[0] = BoardRev.UNDEF;
		bandMaxFsk[0] = ModemDefs.ModemRxMode.MODE_2_ARY_FSK_1470;		// default until the band reports its own

		ABError rc = sendChannelNegotiationPacket( chanNegResp, bandHwVersion, bandMaxFsk );


		if( rc != ABError.NOERR )
		{
			log.error( "Modem: %.2f s: error returned from sendChanNegPkt, error=%s", getUtcNow(), rc.toString() );

			// map errors in the band's response to a protocol error
			switch( rc.getCode() )
			{
				// These raw codes are collapsed into BAD_PROTOCOL. Codes not listed here are
				// passed through unchanged.
				case -100:
				case 102:
				case 103:
					rc = ABError.BAD_PROTOCOL;
					break;
			}
		}
		else
		{
			// an undefined hardware version is not treated as an error, only logged
			if( bandHwVersion[0] == BoardRev.UNDEF )
			{
				log.info( "Modem: %.2f s: WARNING: band version reported as UNDEFINED!", getUtcNow() );
			}


			// ok channel negotiation is complete, tell the model what we found
			modemCaps.setBandHardwareVersion( bandHwVersion[0] );
			modemCaps.setBandMaxFskRate( bandMaxFsk[0] );

			log.debug("Modem: %.2f s:  ---<< FINISHED CHANNEL NEGOTIATION >>---", getUtcNow());
		}

		return rc;
	}

	/** Starts synchronizing with the Active Link.  This call blocks while the audio session starts and channel negotiation runs.
	 * @param warnHighVolume passed on to the audio session start
	 * @return an error code giving the success or failure of the connection
	 */
	public ABError start(boolean warnHighVolume) {
		log.debug( "START" );
		int recordPathIndex;
		boolean hasDeterminedFsk ;
		int volume;

		stats.clear();
		// retry loop over volumes and recording paths while the modem speed is not yet determined

		// init for our first attempt
		modemCaps.reset();
		audioSession.setRxMode(modemCaps.getCurrentFskRate());
		hasDeterminedFsk = modemCaps.hasSetModemSpeed();
		recordPathIndex = modemCaps.getRecordingPathIndex();
		volume = modemCaps.getCurrentVolume();

		ABError e = ABError.NOERR;

		do {
			log.warn("Starting a chanNeg loop");
			// volume or audio path may change on each pass, re-init the model and hardware accordingly
			modemCaps.reset();
			modemCaps.useRecordingPath(recordPathIndex);
			audioSession.setRxMode(modemCaps.getCurrentFskRate());

			e = ABError.NOERR;

			startFinish = false;
			ioError = false;
			ioErrorCode = ABError.NOERR;
			ioInterrupt = false;
			ioUserCancel = false;

			// Start the audio session
			audioSession.start(warnHighVolume);

			// wait for the start callback, an error, an interrupt or a cancel
			synchronized (COMM_LOOP) {
				// 10 second timeout
				if (!ioError && !ioInterrupt && !startFinish && !ioUserCancel) {
					try {
						COMM_LOOP.wait(10000);
					} catch (InterruptedException e2) {}
				}
			}
			if (ioError) {
				log.error("audioSession aborted: IO ERROR " + ioErrorCode);
				e = ioErrorCode;
			} else if (ioInterrupt) {
				log.error("audioSession aborted: Interrupted");
				e = ABError.CHAN_OPEN_FAIL;
			} else if (ioUserCancel) {
				log.error("audioSession aborted: User Cancelled");
				ioUserCancel = false;
				e = ABError.CANCEL;
			} else if (!startFinish) {
				log.error("audioSession aborted: no callback received");
				e = ABError.CHAN_OPEN_FAIL;
			}
	
			if (e != ABError.NOERR) {
				break;
			}
			
			try {
				//================================
				// channel negotiation
				
				log.warn("Starting the chanNeg ");
				log.warn("Has determined FSK: " + hasDeterminedFsk);
				ABError rc = doChannelNegotiation();
				e = rc;
	
				if( rc == ABError.NOERR )
				{
					// This condition is always true here, so the else branch is unreachable.
					if ( rc == ABError.NOERR )
					{
						log.warn("ChanNeg was successful ");
						// save the recording path used for the successful channeg
						if (!hasDeterminedFsk)	{
							log.warn("But we need to save the audio path ");
							modemCaps.saveRecordingPath();
						}
						break;
					} else
					{
						log.error( "error returned from doChannelNegotiation, error=" + rc );
						break;
					}
				}
				else if (rc == ABError.CANCEL) {
					log.warn("Got a cancel");
					break;
				} else if (rc == ABError.NO_BANDS_FOUND) {
					log.warn("Band removed");
					break;
				} else {
					// Not a no-band error ...
					log.warn("Got an error, but not a no-band error: " + rc);
					// Resets the audio session before the next attempt.
					stopHard();

					// We'll fall out of the loop if we see a force override volume error
					if (rc == ABError.VOLUME_OVERRIDE){
						e = rc;
						break;
					}

					// Volume steps down from max to min. Below the minimum it wraps back to max
					// and moves to the next recording path. For example, with a range of 1..3, the
					// attempts run 3,2,1 on path 0 and then 3,2,1 on path 1.
					volume--;
					if (volume < modemCaps.getMinVolume()){
						volume = modemCaps.getMaxVolume();
						recordPathIndex++;
					}
					// only change the volume while the modem speed is not yet determined
					if (!hasDeterminedFsk){
						modemCaps.useVolume(volume);
					}
				}
			}catch (Exception exception) {
				log.error( "EXCEPTION calling doChannelNegotiation: " + exception.toString() );
				exception.printStackTrace();
				e = ABError.CHAN_OPEN_FAIL;
				break;
			}

			// only retry while the modem speed is undetermined and recording paths remain
		} while( !hasDeterminedFsk && recordPathIndex < modemCaps.getMaxRecordingPathIndex());

		stats.syncStartTime = System.currentTimeMillis() / 1000.0;
		// a failure while trying permutations means the device is not supported
		if (!hasDeterminedFsk && e != ABError.NOERR && e != ABError.CANCEL && e != ABError.NO_BANDS_FOUND && e != ABError.VOLUME_OVERRIDE) {
			e = ABError.UNSUPPORTED_DEVICE;
		}
		
		log.debug( "START DONE" );

		return e;
	}

	/** Stops synchronizing with the Active Link.
	 * @return always true
	 */
	public boolean stop() {
		dumpStatistics();
		return stopHard();
	}
	// Tell the current PDU to stop.
	public boolean cancel() {
		ioUserCancel = true;
		return true;
	}
	public void resetCancel() {
		ioUserCancel = false;
	}

	/** Calls the audio session transferTxBuffer, will automatically retry if a timeout
	 * occurs or if the band sends back invalid data
	 * @param PDU  the PDU to transmit
	 * @param result  will contain the PDU received from the band
	 * @param bandResponseTimeoutSecs  number of seconds to wait for a response from the band
	 * @return success or failure
	 */
	public ABError writePdu(AbRequest PDU, AbResponse[] result, int bandResponseTimeoutSecs) {
		ABError e;
		int retryCount = 0;
		double mStatsTransferStart = System.currentTimeMillis() / 1000.0;

		double timeoutTx = modemCaps.getTxTimeout();
		double timeoutRx = modemCaps.getRxTimeout() + bandResponseTimeoutSecs;	// rx timeout from the model plus the response time from the band
		double timeout = timeoutTx + timeoutRx;

		log.debug( "Modem: %.2f s: writePdu timeouts: tx=%.2f s, rx=%.2f+%.2f=%.2f s", getUtcNow(), timeoutTx, modemCaps.getRxTimeout(), (double) bandResponseTimeoutSecs, timeoutRx );


		// Only a NOERR transfer with a bad checksum or a transfer error reaches the continue and
		// retries. Any other outcome returns from inside the loop.
		while(retryCount < modemRetryCount && !ioError && !ioInterrupt && !ioUserCancel) {
			retryCount++;
			log.debug("Modem:: writePdu: Try # %d (syncs=%d)", retryCount, modemRetryCount+1);
			// write the PDU
			// -----------------------------------------------------------------------
			// a late callback from a previous transfer may write into receivedData,
			// so clear it before sending a message and receiving a response
			Arrays.fill(receivedData, (byte) 0);
			ioComplete = false;
			ioTransferError = false;
			if( listener != null ) {
				listener.passAnimateModemTxLED();
			}

			// Have the audio session do the transfer
			ModemDefs.ModemResultCode mrc = audioSession.transferTxBuffer( PDU.getByteStream(), modemTxSyncCount, timeoutTx, receivedData, timeoutRx );

			// Resetting here means a raised sync count applies only to the first attempt.
			modemTxSyncCount = 2;		// reset back to default value
			if( mrc != ModemDefs.ModemResultCode.NOERR ) {
				log.debug( "Modem: %.2f s: writePdu() failed. error= %s", getUtcNow(), mrc.toString() );
			}

			switch( mrc ) {
				case NOERR:
					// 6 bytes of framing are added to the payload length. For example, len 7
					// counts as 13 bytes.
					stats.txBytes += PDU.header.len + 2 + 1 + 3;
					// Wait for the result code
					synchronized (COMM_LOOP) {
						if( !ioComplete &&
							!ioError &&
							!ioInterrupt &&
							!ioTransferError &&
							!ioUserCancel ) {
							try {
								// wait for a transfer callback or the timeout
								COMM_LOOP.wait((long) (1000.0 * timeout));
							} catch (InterruptedException exception) {
							}
						}
					}
					// evaluate result
					// -----------------------------------------------------------------------
					if (ioUserCancel) {
						log.debug("Modem: %.2f s: writePdu() user cancel", getUtcNow());
						e = ABError.CANCEL;
						break;
					}
					if (ioComplete) {
						result[0] = AbResponse.getResponse(receivedData);
						// The byte count passed is one less than the number of bytes received.
						boolean isChecksumOk = DataUtils.checkChecksum( receivedData, receivedByteCount-1 );
						if (stats != null) {
							stats.rxBytes += result[0] != null ? (result[0].header.len + 2 + 1 + 3) : 0;
						}
						if (isChecksumOk) {
							if( listener != null ) {
								listener.passAnimateModemRxLED();
							}
							if (stats != null) {
								stats.cumTransactionTime += System.currentTimeMillis() / 1000.0 - mStatsTransferStart;
								stats.totalTransactions++;
							}
							log.debug("Modem: %.2f s: writePdu() success", getUtcNow());
							e = ABError.NOERR;
							break;
						} else {
							stats.transactionErrors++;
							log.debug("Modem: %.2f s: writePdu() fail: checksum error", getUtcNow());
						}
					}
					if (ioError) {
						stats.transactionErrors++;
						log.debug("Modem: %.2f s: writePdu() fail: ioerror:code=%s", getUtcNow(), ioErrorCode.toString());
						// The flags are cleared here so that the next writePdu does not stop
						// immediately on this error.
						ioInterrupt = false;
						ioError = false;
						e = ioErrorCode;
						ioErrorCode = ABError.NOERR;
						break;
					} else if (ioInterrupt) {
						log.debug("Modem: %.2f s: writePdu() fail: interrupt", getUtcNow());
						ioInterrupt = false;
						e = ABError.INTERRUPT;
						break;
					} else if (ioTransferError) {
						log.debug("Modem: %.2f s: writePdu() fail: transfer error", getUtcNow());
					}

					continue;

				case ROUTE_NOT_COMPATIBLE:
					e = ABError.NO_BANDS_FOUND;
					break;

				case VOLUME_LOW:
					e = ABError.LOW_AUDIO;
					break;
					
				case SYSTEM_VOLUME_OVERRIDE:
					e = ABError.VOLUME_OVERRIDE;
					break;

				default:
					e = ABError.IOERR;
					break;
			}
			return e;
		}

		// If we got here, all attempts were used up or an error occurred
		if( ioError )
		{
			stats.transactionErrors++;
			log.debug( "Modem: %.2f s: writePdu() fail outside loop: ioerror:code=%s", getUtcNow(), ioErrorCode.toString() );
			ioInterrupt = false;
			ioError = false;
			e = ioErrorCode;
			ioErrorCode = ABError.NOERR;
		}
		else if( ioInterrupt )
		{
			log.debug( "Modem: %.2f s: writePdu() fail outside loop: interrupt", getUtcNow() );
			ioInterrupt = false;
			e = ABError.INTERRUPT;
		}
		else if (ioUserCancel) {
			log.debug("Modem: %.2f s: writePdu() fail outside loop: user cancel", getUtcNow());
			e = ABError.CANCEL;
		} else {
			log.debug( "Modem: %.2f s: writePdu() fail: timeout", getUtcNow() );
			e = ABError.TIMEOUT;
		}

		return e;
	}

	/**
	 * Sets the number of transfer attempts made by writePdu.
	 * 0 means a single attempt, a negative value restores the default of 3.
	 * 
	 * @param retries  number of attempts
	 */
	public void setRetryCount( int retries )
	{
		this.modemRetryCount = retries;
		if( retries == 0 )
		{
			modemRetryCount = 1;
		}
		else if( retries < 0 )
		{
			modemRetryCount = 3;		// default
		}
		log.debug( "setRetryCount: setting retries = " + modemRetryCount );
	}

	// -----------------------------------------------------------------------
	// ModemAudioSessionListener
	// -----------------------------------------------------------------------

	@Override
	public void startFinished(ModemDefs.ModemResultCode rc, String contextInfo) {
		synchronized( COMM_LOOP ) {
			startFinish = true;
			COMM_LOOP.notify();
		}
	}

	@Override
	public void stopFinished(ModemDefs.ModemResultCode rc, String contextInfo) {
		stopFinish = true;
	}

	@Override
	public void transferFinished(ModemDefs.ModemResultCode rc, String contextInfo, int byteCount) {
		// Result codes not listed here are ignored, and the waiter runs until its timeout.
		switch( rc ) {
			case NOERR:
				receivedByteCount = byteCount;
				ioComplete = true;
				synchronized( COMM_LOOP ) {
					COMM_LOOP.notify();
				}
				break;

			case TX_TIMEOUT:
			case RX_TIMEOUT:
			case RX_INVALID_DATA:
			case RX_BUFFER_OVERFLOW:
				ioTransferError = true;
				synchronized (COMM_LOOP) {
					COMM_LOOP.notify();
				}
				break;
		}
	}

	@Override
	public void internalError(ModemDefs.ModemResultCode rc, String contextInfo) {
		ioError = true;
		// Convert the rc to ABError and store in ioErrorCode
		ioErrorCode = modemToABError( rc );

		synchronized( COMM_LOOP ) {
			COMM_LOOP.notify();
		}
	}

	/**
	 * 37 and 38 are the only states handled. Any other value throws Error on the callback thread.
	 */
	@Override
	public void interrupt(int interruptionState) {
		switch (interruptionState) {
		case 37:     // interruption begin
			log.error( "modemAudioSession_Interrupt: Begin" );
			ioInterrupt = true;
			synchronized (COMM_LOOP) {
				COMM_LOOP.notify();
			}
			break;
		case 38:     // interruption end
			log.error( "modemAudioSession_Interrupt: End" );
			break;
		default:
			log.error( "modemAudioSession_Interrupt: Unknown="+interruptionState );
			throw new Error();
		}
		if( listener != null ) {
			listener.audioSessionInterrupt(interruptionState);
		}
	}

	void dumpStatistics() {
		stats.deltaSyncTime = System.currentTimeMillis() / 1000.0 - stats.syncStartTime;
	}

	/**
	 * Clears every io flag except ioUserCancel, so a pending cancel survives a reset.
	 */
	boolean stopHard() {
		try {
			audioSession.reset();
		} catch (Exception exception) {
			log.error("Caught exception in stopHard " + exception.toString());
		}
		startFinish = false;
		stopFinish = false;
		ioComplete = false;
		ioError = false;
		ioErrorCode = ABError.NOERR;
		ioInterrupt = false;

		return true;
	}

	private ABError modemToABError( ModemDefs.ModemResultCode rcode ) {

		ABError rc = ABError.IOERR;

		switch(rcode) {
			case NOERR:
				rc = ABError.NOERR;
				break;

			case VOLUME_LOW:
				rc = ABError.LOW_AUDIO;
				break;

			case ROUTE_NOT_COMPATIBLE:
				rc = ABError.NO_BANDS_FOUND;
				break;

			case INTERRUPTED:
				rc = ABError.INTERRUPT;
				break;

			default:
				rc = ABError.IOERR;
				break;
		}

		return rc;
	}

	private double getUtcNow() {
		return System.currentTimeMillis() / 1000.0;
	}

	BandStats bandStats() {
		return stats;
	}
}
