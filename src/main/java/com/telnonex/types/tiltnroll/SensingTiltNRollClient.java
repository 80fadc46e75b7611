package com.telnonex.types.tiltnroll;

import com.telnonex.types.SensingClient;

/**
 * Implement this to be notified of the TiltNRoll sensing events.
 *
 */
public interface SensingTiltNRollClient extends SensingClient
{
	/**
	 * Called once for each TiltNRoll event the client registered for.
	 */
	void reportTiltNRollData(TiltNRollData data);
}
