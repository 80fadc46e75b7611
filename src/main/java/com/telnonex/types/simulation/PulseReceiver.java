package com.telnonex.types.simulation;

/**
 * Receives simulated time pulse events.
 */
public interface PulseReceiver
{

	/**
	 * Notification that a time pulse event occurred
	 * @param timeUtcSec
	 */
	void deliverTimePulse(double timeUtcSec);

}
