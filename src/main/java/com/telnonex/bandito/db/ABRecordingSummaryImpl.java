/*
 * Holds a fixed snapshot of recording totals: the first recording's start, the last recording's
 * end and the first recording's band time-zone offset. The time fields are narrowed to int when
 * the object is built.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABRecordingSummary;
import com.telnonex.activitystorage.RecordingTotals;

public class ABRecordingSummaryImpl implements ABRecordingSummary {

	private final int _startDateGMT;
	private final int _endDateGMT;
	private final int _bandTimeZone;

	ABRecordingSummaryImpl(RecordingTotals totals) {
		_startDateGMT = (int)totals.firstTimeStart;
		_endDateGMT = (int)totals.lastTimeEnd;
		_bandTimeZone = totals.firstGmtOffset;
	}

	@Override
	public int startDateGMT() {
		return _startDateGMT;
	}

	@Override
	public int endDateGMT() {
		return _endDateGMT;
	}

	@Override
	public int bandTimeZone() {
		return _bandTimeZone;
	}
}
