/*
 * Stores the seconds each slot covers, fixed at construction, and an optional loader delegate that
 * remains null until setDelegate is called.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABSlotSummary;

public class ABSlotSummaryImpl implements ABSlotSummary {
	private ABSlotSummarySlotLoader _delegate;
	private final int _secondsPerArrayEntry;
	
	ABSlotSummaryImpl(int secondsPerArrayEntry){
		_secondsPerArrayEntry = secondsPerArrayEntry;
	}
	
	ABSlotSummarySlotLoader delegate() {
		return _delegate;
	}

	public void setDelegate(ABSlotSummarySlotLoader delegate) {
		this._delegate = delegate;
	}

	@Override
	public int secsPerArrayEntry() {
		return _secondsPerArrayEntry;
	}

}
