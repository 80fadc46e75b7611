package com.telnonex.types.modem;

/**
 * Audio link to the band; results come through the listener set here.
 */
public interface ModemAudioSession
{
	/**
	 * Call to initialize modem APIs.
	 */
	public void start( boolean audio ); 

	/**
	 * Sets the receiver that will get interrupt, startFinished, stopFinished, transferFinished and internalError callbacks.
	 * @param iListener
	 */
	public void setModemAudioSessionListener( ModemAudioSessionListener iListener );

	/**
	 * Sets the rx mode to use
	 * @param rxMode
	 */
	public void setRxMode( ModemDefs.ModemRxMode rxMode );

	/**
	 * 
	 * @param iTxBuffer
	 * @param iTxBufSize
	 * @param firstRxPulseTimeoutSec
	 * @param iRxBuffer
	 * @param rxDecodeTimeoutSec
	 */
	public abstract ModemDefs.ModemResultCode transferTxBuffer( byte[] iTxBuffer, int iTxBufSize, double firstRxPulseTimeoutSec, byte[] iRxBuffer, double rxDecodeTimeoutSec );

	/**
	 * Returns the session to its starting state.
	 */
	public void reset();

}
