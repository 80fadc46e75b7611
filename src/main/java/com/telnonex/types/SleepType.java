/*
 * Sleep stages with int codes 0 to 3; fromValue maps a code back to its stage and returns null for
 * any other code.
 */
package com.telnonex.types;

public enum SleepType {
	UNDEFINED(0),
	AWAKE (1),
	LIGHT (2),
	DEEP  (3), ;

	private final int value;

	SleepType(int value) {
		this.value = value;
	}

	public int value() { return value; }

	/**
	 * Cached on first lookup so later calls skip cloning values().
	 */
	private static SleepType[] values = null;
	public static SleepType fromValue(int i) {
		if (values == null) {
			values = SleepType.values();
		}
		for (int j = 0; j < values.length; j++) {
			if (values[j].value() == i) {
				return (values[j]);
			}
		}
		return (null);
	}
}
