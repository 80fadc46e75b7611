package com.telnonex.types.tiltnroll;

/**
 * Data describing a Tilt&Roll event.
 *
 */
public interface TiltNRollData
{
	// TiltNRoll events
	static int TILTNROLL_NONE = 0;
	/**
	 * Event ids returned by getEventID; getParam carries any data that goes with the event.
	 */
	static int TILTNROLL_SCROLL_UP = 1;
	static int TILTNROLL_SCROLL_DOWN = 2;
	static int TILTNROLL_SCROLL_RIGHT = 3;
	static int TILTNROLL_SCROLL_LEFT = 4;
	static int TILTNROLL_SELECTED = 5;
	static int TILTNROLL_UNSELECTED = 6;
	static int TILTNROLL_SCROLL_LEVEL_VERTICAL = 7;
	static int TILTNROLL_SCROLL_LEVEL_HORIZONTAL = 8;
	static int TILTNROLL_ACTIVE = 9;
	static int TILTNROLL_INACTIVE = 10;

	/**
	 * Retrieve the event ID for the tilt and roll
	 */
	int getEventID();

	/**
	 * Retrieve the parameter indicating the optional TiltNRoll event data
	 */
	int getParam();
}
