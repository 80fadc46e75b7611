package com.telnonex.types.tiltnroll;

/**
 * A service allowing clients to tap into and manage the TiltNRoll feature.
 *
 */
public interface TiltNRollService
{
	/**
	 * Set parameters configuring the tilt&roll feature.
	 * @param paramId
	 * @param value
	 * @return a status code.
	 */
	int setTiltNRollConfiguration(int paramId, int value);

	/**
	 * Resets the tilt and roll base position.
	 */
	int resetTiltNRollBase();

	/**
	 * Allows the client to register for notification of Tilt&Roll events.
	 */
	int notifyOnTiltNRoll(SensingTiltNRollClient client, int eventID, boolean allowRedrection);

	/**
	 * Allows the client to stop the notification of Tilt&Roll events at any time.
	 */
	void cancelNotifyOnTiltNRoll( SensingTiltNRollClient recipient );
}
