package com.telnonex.types.simulation;

/**
 * Receives simulated pressure readings and the altitudes computed from them.
 */
public interface PressureReceiver
{

	/**
	 * Notification of raw pressure data.
	 * 
	 * @param timeUtcSec
	 * @param pressureMillibars
	 * @param temperatureCelsius
	 */
	void deliverRawPressureData(double timeUtcSec, double pressureMillibars, double temperatureCelsius);
	
	/**
	 * Notification of an altitude derived from pressure.
	 * 
	 * @param timeUtcSec
	 * @param altitudeMeters
	 */
	void deliverPressureBasedAltitude(double timeUtcSec, double altitudeMeters);

}
