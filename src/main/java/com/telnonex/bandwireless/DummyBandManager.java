/*
 * Band manager for platforms without wireless support: it always reports UNSUPPORTED, advertises
 * zero-valued capabilities with rate setting disabled, and shutdown does nothing.
 */
package com.telnonex.bandwireless;

public class DummyBandManager extends WirelessBandManager
{
	public DummyBandManager() {
		super(false);
		// All limits are zero and canSetRate is false, so callers reading these capabilities see
		// no band slots and no adjustable connection rate.
		this.capabilities = new WirelessAPICapabilities(0, 0, false, 0);
	}
	
	@Override
	public WirelessBandManagerState getState()
	{
		return WirelessBandManagerState.UNSUPPORTED;
	}
	
	@Override
	public void shutdown()
	{
		// do nothing.
	}
}
