/*
 * Receives Modem's transmit, verified-receive and audio interruption notifications.
 */
package com.telnonex.bandito;

interface ModemListener {
	void passAnimateModemTxLED();
	/**
	 * Called only after a response passes its checksum.
	 */
	void passAnimateModemRxLED();
	void audioSessionInterrupt(int interruptionState);
}
