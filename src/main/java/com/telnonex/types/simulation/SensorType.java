package com.telnonex.types.simulation;

/**
 * Definitions of the available sensor types.
 *
 */
public enum SensorType
{
	/**
	 * The names must match the keys in SimulationChecker's name map, or string lookup fails.
	 */
	GPS_ELEVATION,

	NMEA_ELEVATION,
	
	ACCELEROMETER,
	AMBIENT_TEMPERATURE,
	GYROSCOPE,
	LIGHT,
	MAGNETIC_FIELD,
	PRESSURE,
	PROXIMITY,
	RELATIVE_HUMIDITY
}
