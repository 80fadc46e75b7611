package com.telnonex.types.modem;

/**
 * Callbacks from a ModemAudioSession; each one carries a ModemResultCode and a status text.
 */
public interface ModemAudioSessionListener
{
	/**
	 * Called when the modem is in an interruption state
	 * @param interruption constant from ModemDefs.java
	 */
	public abstract void interrupt( int interruption );

	/**
	 * Called when the modem has been started
	 * @param resultCode (=ModemDefs.ModemResultCode.NOERR when no error)
	 */
	public abstract void startFinished( ModemDefs.ModemResultCode resultCode, String status );

	/**
	 * Called when the modem has been stopped
	 */
	public abstract void stopFinished( ModemDefs.ModemResultCode resultCode, String status );

	/**
	 * Called when a transfer is completed
	 * @param resultCode (=ModemDefs.ModemResultCode.NOERR when no error)
	 * @param bytesReceived number of bytes actually received
	 */
	public abstract void transferFinished( ModemDefs.ModemResultCode resultCode, String status, int bytesReceived );

	/**
	 * Called when an internal error occurs
	 * @param resultCode
	 */
	public abstract void internalError( ModemDefs.ModemResultCode resultCode, String status );

}
