/*
 * Four states, each carrying the int that value() returns; the codes are 0, 1, 2 and 4, with none
 * for 3.
 */
package com.telnonex.bandwireless;

/**
 * State of the platform's Bluetooth LE support. The int values are the same as those of
 * ABDefs.ABDeviceFinderState, so value() can be mapped with ABDeviceFinderState.fromValue.
 */
public enum WirelessBandManagerState
{
	UNKNOWN			(0),
	UNSUPPORTED		(1),
	POWERED_OFF		(2),
	READY			(4);

	private final int state;
	WirelessBandManagerState(int state)
	{
		this.state = state;
	}
	public int value()
	{
		return state;
	}
}
