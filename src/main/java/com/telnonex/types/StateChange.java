/*
 * Supplies an int state code; the four constants are accelerometer on, off and background
 * works/fails codes from 6501 to 6520.
 */
package com.telnonex.types;

public interface StateChange {
	public static final int ACCELEROMETER_ON                    = 6501;
	public static final int ACCELEROMETER_FAILS_IN_BACKGROUND   = 6502;
	public static final int ACCELEROMETER_OFF                    = 6510;
	public static final int ACCELEROMETER_WORKS_IN_BACKGROUND   = 6520;
	public int getStateChange();
}
