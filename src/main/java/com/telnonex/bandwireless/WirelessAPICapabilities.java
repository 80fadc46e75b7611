package com.telnonex.bandwireless;

import com.telnonex.support.Logger;

/**
 * Describes limitations imposed on Wireless API used to search for Active Bands.
 */
public class WirelessAPICapabilities {
	private final static Logger log = Logger.getLogger(WirelessAPICapabilities.class);
	
	private final int maxNumBands;
	private int initialConnectRate;
	private final boolean canSetRate;
	/**
	 * Guards setInitialConnectionRate so only the first call overrides the constructor value.
	 */
	private boolean rateIsNotSet = true;
	private int bandTimeout;
	
	public WirelessAPICapabilities(int maxNumBands, int initialConnectionRate, boolean canSetRate, int bandTimeout) {
		this.maxNumBands = maxNumBands;
		this.initialConnectRate = initialConnectionRate;
		this.canSetRate = canSetRate;
		this.bandTimeout = bandTimeout;
	}
	/**
	 * Sets the initial connection interval. Only the first call takes effect.
	 * @param connectRate	The initial connection rate.
	 */
 	public void setInitialConnectionRate(int connectRate) {
 		// Later calls are ignored even with a different rate, so the value cannot be changed after
 		// it is first set.
 		if (rateIsNotSet) {
 			log.debug("Initial connection rate set to: " + connectRate);
	 		rateIsNotSet = false;
 			this.initialConnectRate = connectRate;
 		}
	}
 	
 	/**
 	 * Sets band disconnect timeout. This doesn't actually do anything, its
 	 * just a storage location for the value.
 	 * @param timeout	The band disconnect timeout.
 	 */
 	public void setBandTimeout(int timeout) {
 		this.bandTimeout = timeout;
 	}
	/**
	 * maximum number of Active Bands supported by wireless API
	 * @return limit on number of bands
	 */
	public int getMaxSupportedBands() { return maxNumBands; }
	/**
	 * initial connection interval
	 * @return initial connection interval
	 */
	public int getInitialConnectRate() { return initialConnectRate; }

	/**
	 * whether API supports setting connection interval
	 * @return true if API supports setting connection interval
	 */
	public boolean canSetConnectRate() { return canSetRate; }

	/**
	 * disconnect timeout
	 * @return disconnect timeout
	 */
	public int getBandTimeout() { return bandTimeout; }
}
