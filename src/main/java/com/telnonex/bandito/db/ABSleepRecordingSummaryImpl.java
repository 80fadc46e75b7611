/*
 * Pairs an array of sleep recordings with totals handed to ABRecordingSummaryImpl; the array is
 * kept as given and returned by recordings() without copying.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepRecordingSummary;
import com.telnonex.activitystorage.RecordingTotals;

public class ABSleepRecordingSummaryImpl extends ABRecordingSummaryImpl implements ABSleepRecordingSummary {

	public ABSleepRecordingSummaryImpl(ABSleepRecording[] inRecs, RecordingTotals totals) {
		super(totals);
		_recordings = inRecs;
	}
	
	private final ABSleepRecording[] _recordings;
	public ABSleepRecording[] recordings() {
		return _recordings;
	}

}
