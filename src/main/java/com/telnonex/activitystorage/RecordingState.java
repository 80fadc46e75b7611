/*
 * Lifecycle states of a recording, each with a fixed integer code; fromValue maps a code back to
 * its state.
 */
package com.telnonex.activitystorage;

public enum RecordingState {
	UNDEFINED   (0),
	IN_PROGRESS (150),
	AUTO_PAUSED (141),
	PAUSED      (140),
	FINISHED    (130),
	INVALID     (120);

	private final  int value;
	private static RecordingState values[] = null;

	RecordingState(int val) {
		this.value = val;
	}

	public int value() {
		return value;
	}

	/**
	 * Searches a cached values() array one entry at a time. An unlisted code such as 125 returns
	 * null.
	 */
	static public RecordingState fromValue(int val) {
		RecordingState ret = null;
		if (values == null)
			values = RecordingState.values();
		for (int i = 0; i < values.length; ++i) {
			if (values[i].value() == val) {
				ret = values[i];
				break;
			}
		}
		return ret;
	}
}
