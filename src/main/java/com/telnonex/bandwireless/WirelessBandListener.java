package com.telnonex.bandwireless;

import com.telnonex.types.commandstatus.CommandStatus;

/**
 * Receives the events of one WirelessBand, on the band's user executor.
 */
public interface WirelessBandListener
{
	/** The link is up and the band's characteristics are ready for transfers. */
	void connected(WirelessBand band);

	/** A connection attempt failed. */
	void connectingFailed(WirelessBand band);

	/** The band asked for authentication; authResponse is the reply to write back to it. */
	void authenticationResponse(WirelessBand band, CommandStatus authResponse);

	/** The link went down; intentional is true when disconnect() asked for it. */
	void disconnected(WirelessBand band, boolean intentional);

	/** The band sent a status or notification block. */
	void receivedFrom(WirelessBand band, CommandStatus cmdStat);
}
