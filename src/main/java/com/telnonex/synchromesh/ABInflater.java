/*
 * Turns band records, whose times are second offsets from the last epoch stamp, into records with
 * absolute times, sequential record ids and the current GMT offset. State carries across inflate
 * calls, so records must be passed in stream order. setRecordIdAndClockAndGmt seeds that state
 * before a stream that does not begin with an epoch record.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;
import com.telnonex.types.band.records.ABEpochRecord;
import com.telnonex.types.band.records.ABGmtRecord;
import com.telnonex.types.band.records.ABRecord;

class ABInflater
{
	private int clock;
	private final int[] counts;
	private int offsetFromGmtSecs;
	private long recordId;
	private boolean seenFirstEpochRecord;
	private static final Logger log = Logger.getLogger(ABInflater.class);

	public ABInflater()
	{
		this.counts = new int[11];
		this.recordId = 1;
	}

	public void setRecordIdAndClockAndGmt(long recordId, int epochTime, int offsetFromGmtSecs)
	{
		//-- Pre-set the epoch clock, record ID and GMT offset.

		this.clock = epochTime;
		this.recordId = recordId;
		this.offsetFromGmtSecs = offsetFromGmtSecs;
		this.seenFirstEpochRecord = false;
	}

	public static String recType(int type)
	{
		String s; 
		switch (type) {
		case 1:
			s = "ABRecord.RAW_ACC";
			break;
		case 2:
			s = "ABRecord.TIMESTAMP";
			break;
		case 3:
			s = "ABRecord.STEP_DATA";
			break;
		case 4:
			s = "ABRecord.SLEEP_DATA";
			break;
		case 5:
			s = "ABRecord.SUMMARY_REC";
			break;
		case 6:
			s = "ABRecord.MARKER_REC";
			break;
		case 7:
			s = "ABRecord.STATS_REC";
			break;
		case 8:
			s = "ABRecord.GMT";
			break;
		case 9:
			s = "ABRecord.INFO";
			break;
		case 11:
			s = "ABRecord.LOCATION_REC";
			break;
		default:
			s = "ABRecord.???";
			break;
		}
		return s;
	}

	public void inflate(ABRecord rec)
	{
		// Inflate 
		// The off-the-band data has a time offset from the last epoch stamp. 
		// Add this record's offset to clock.

		final int type = rec.getType();
		final int secOffset = rec.offset;
		
		// Type 2 (epoch) and type 8 (GMT) records update the running state before being stamped
		// themselves. Example: an epoch record with id 500 gets id 500; the next record, with
		// offset 30, gets id 501 and the epoch time plus 30.
		if (type == 2)
		{
			final ABEpochRecord epochRec = (ABEpochRecord) rec;
			clock = epochRec.epochTimestamp;
			recordId = epochRec.recordId;
			seenFirstEpochRecord = true;
		}
		else if (type == 8)
		{
			final ABGmtRecord gmtRec = (ABGmtRecord)rec;
			offsetFromGmtSecs = gmtRec.offsetFromGmtSecs;
		}

		rec.recordId = recordId;
		rec.epochTime = clock + secOffset;
		rec.gmtOffset = offsetFromGmtSecs;

		assert(rec.epochTime != 0);
		
		recordId++;
	}

	public long getNextRecordId() { return recordId; }

	public void dumpCounts() {}

}
