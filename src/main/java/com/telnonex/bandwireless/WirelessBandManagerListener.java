package com.telnonex.bandwireless;

import java.util.ArrayList;

/**
 * Receives the events of a WirelessBandManager.
 */
public interface WirelessBandManagerListener
{
	/** The platform's Bluetooth state changed; manager.getState() gives the new state. */
	void wirelessManagerDidUpdateState(WirelessBandManager manager);

	/** A scan saw these bands, strongest signal first. */
	void discoveredWirelessBands(ArrayList<WirelessBand> bands);

	/** Bands retrieved by address. */
	void retrievedWirelessBands(ArrayList<WirelessBand> bands);
}
