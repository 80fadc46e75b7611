/*
 * Callbacks through which the modem manager reports transfer progress, device details, finished
 * syncs and resets, LED activity and audio interruptions to the application.
 */
package com.telnonex.bandito;

import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.synchromesh.ABError;

interface ModemManagerListener
{
	void setModemTransferProgressBarValue(float v);

	void syncCompleted(ABError result);
	void syncCompleted(ABError result, TimePeriod range);

	void setConnectedDeviceInfo(ConnectedDeviceInfo info);

	void bandResetCompleted(ABError result);

	void animateModemTxLED();
	void animateModemRxLED();

	void audioSessionInterrupt(int interruptionState);
}
