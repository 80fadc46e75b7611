/*
 * Sums one night's sleep recordings into a NightlyRecord for a date, time mode and nap filter
 * fixed at construction. getCursorFor turns the date into a 24-hour query window for the chosen
 * mode and fetches finished and in-progress recordings of the selected types. make adds up each
 * recording's sleep fields, converts the window back to GMT, fills the header through setupHeader,
 * then calls scoreSleepDay. The oldest and most-recent date methods query the min or max end time
 * of matching recordings and return it as year/month/day.
 */
package com.telnonex.activitystorage;

import com.telnonex.types.FPError;

import java.util.ArrayList;

public class SingleNightly extends Single {

	/**
	 * Creates an instance with an all-zero date in UTC mode, without naps.
	 */
	public static SingleNightly create(ActivityStoreInternal asi) {
			return new SingleNightly(asi);
		}


	/**
	 * includeNaps picks the recording types: SLEEP only, NAP only, or both.
	 */
	public static SingleNightly create(ActivityStoreInternal asi, int year, int month, int day, TimeMode timeMode, NapIncludeType includeNaps) {
		return new SingleNightly(asi, year, month, day, timeMode, includeNaps);
	}


	private final int day;
	private final int month;
	private final int year;
	private final TimeMode timeMode;
	/**
	 * getCursorFor throws AssertionError for any value other than ONLY, NO or YES, null included.
	 */
	private final NapIncludeType naps;


	private SingleNightly(ActivityStoreInternal asi) {
		super(asi);
		this.day = 0;
		this.month = 0;
		this.year = 0;
		this.timeMode = TimeMode.UTC;
		this.naps = NapIncludeType.NO;
	}


	/**
	 * Single night sum object.
	 * @see #create(ActivityStoreInternal, int, int, int, TimeMode, NapIncludeType)
	 */
	private SingleNightly(ActivityStoreInternal asi, int year, int month, int day, TimeMode timeMode, NapIncludeType includeNaps) {
		super(asi);
		this.year = year;
		this.month = month;
		this.day = day;
		this.timeMode = timeMode;
		this.naps = includeNaps;
	}

	/**
	 * Fills the night record with the sum of the night's recordings; it stays empty when none are found.
	 */
	public FPError make(NightlyRecord outRec) {
		FPError e;
		if (outRec == null)
			e = FPError.PARAM_ERR;
		else {
			outRec.reset();
			TimePeriod period = new TimePeriod(0L, 0L);
			// period comes back holding the day's first and last second in the requested mode.
			RecordingCursor cursor = getCursorFor(year, month, day, timeMode, naps, period);
			if (cursor == null)
				e = FPError.DB_ERROR;
			else {
				// Summing must finish before the cursor is closed, since it iterates the cursor.
				sumSleepRecordingsToNightlyRec(cursor, outRec);
				cursor.close();

				int offsetStart = 0;
				int offsetEnd = 0;

				// The local bounds are turned back to GMT, and setupHeader later adds the offset
				// back. For example, a BLT start of 86400 with an offset of 3600 becomes 82800. In
				// UTC both offsets stay 0.
				if (timeMode == TimeMode.BLT) {
					offsetStart = activityStore.gmtFromSlotClosestToTime(period.start, true);
					offsetEnd = activityStore.gmtFromSlotClosestToTime(period.end, true);
					period.start -= offsetStart;
					period.end -= offsetEnd;
				} else if (timeMode == TimeMode.HLT) {
					offsetStart = offsetEnd = Time.hostGmtOffset();
					period.start -= offsetStart;
					period.end -= offsetEnd;
				}

				setupHeader(1L, period, offsetStart, offsetEnd, outRec.header);
				// Scoring runs last, after the totals and the header are set.
				scoreSleepDay(outRec);
				e = FPError.NOERR;
			}
		}
		return e;
	}

	/** An overload for a single, already fetched Recording. */
	public FPError make(final Recording rec, NightlyRecord outRec) {
		FPError e;
		if (outRec == null)
			e = FPError.PARAM_ERR;
		else {
			int[] ttsTotal = new int[1];
			outRec.reset();
			SlotCursor slotCursor = rec.slots();
			// A null slot cursor reports DB_ERROR and leaves outRec reset.
			if (slotCursor == null)
				e = FPError.DB_ERROR;
			else {
				sumSleepRecordingToNightlyRec(rec, slotCursor, outRec, ttsTotal);
				slotCursor.close();

				outRec.totalSleepRecordings = 1;
				outRec.totalSleepSeconds = outRec.totalSecondsDeep + outRec.totalSecondsLight;

				// With a single recording, its time-to-sleep total is also the average.
				outRec.averageTimeToSleepSeconds = ttsTotal[0];

				// The header uses the recording's own bounds and offsets, so the start fields show
				// timestamp start plus utOffsetStart.
				TimePeriod period = new TimePeriod(rec.getTimestampStart(), rec.getTimestampEnd());
				setupHeader(1L, period, rec.utOffsetStart(), rec.utOffsetEnd(), outRec.header);
				scoreSleepDay(outRec);
				e = FPError.NOERR;
			}
		}
		return e;
	}

	/** Returns an array of Recordings that contributed to this slice. */
	public Recording[] getRecordings(RecordingTotals outTotals) {
		// A null period makes getCursorFor use a scratch period.
		RecordingCursor cursor = getCursorFor(year, month, day, timeMode, naps, null);
		if (cursor == null)
			return null;

		if (outTotals != null)
			outTotals.copyFrom(cursor.totals());

		// The array is sized from getCount and filled in cursor order.
		Recording[] ret = new Recording[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext())
			ret[i++] = cursor.recording();

		cursor.close();

		return ret;
	}


	public TimeMode timeMode() {
		return this.timeMode;
	}


	/** Return the 'oldest date' of nights for which there is valid slot-type data
	 * stored in the recorded summary data. */
	public FPError oldestSleepDate(TimeMode timeMode, NapIncludeType includeNaps, int[] outYMD) {
		ActivityDatabase db = activityStore.db();
		FPError e;
		if (db == null)
			e = FPError.DB_ERROR;
		else {
			StringBuilder sb = new StringBuilder();
			// With sleep=true the query takes the minimum end time (tTimeEnd or tTimeBLTEnd), not
			// the start time.
			sb.append(oldNewSelect(timeMode, true, true));
			sb.append(oldNewSuffixSleep(includeNaps));
			String query = sb.toString();
			long time = db.longForQuery(query);
			// A query result of 0 falls back to today's time in the same mode.
			if (time == 0L)
				time = todayForMode(timeMode);
			// The end time goes through Time.previousMidnight before it is split into year, month
			// and day.
			time = Time.previousMidnight((int) time, 0);
			returnYMD((int) time, outYMD);
			e = FPError.NOERR;
		}
		return e;
	}


	/** Return the 'most recent date' of nights for which there is valid slot-type data
	 * stored in the recorded summary data. */
	public FPError mostRecentSleepDate(TimeMode timeMode, NapIncludeType includeNaps, int[] outYMD) {
		ActivityDatabase db = activityStore.db();
		FPError e;
		if (db == null)
			e = FPError.DB_ERROR;
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(oldNewSelect(timeMode, false, true));
			sb.append(oldNewSuffixSleep(includeNaps));
			String query = sb.toString();
			long time = db.longForQuery(query, null);
			if (time == 0L)
				time = todayForMode(timeMode);
			time = Time.previousMidnight((int) time, 0);
			returnYMD((int) time, outYMD);
			e = FPError.NOERR;
		}
		return e;
	}


	/**
	 * Returns a cursor over the finished and in-progress sleep/nap recordings of the given day.
	 */
	RecordingCursor getCursorFor(int year, int month, int day, TimeMode timeMode, NapIncludeType naps, TimePeriod outPeriod) {
		// UTC and BLT query [epoch, epoch+86400), and BLT sets timeIsLocal. HLT shifts the query
		// window to GMT, e.g. an offset of 3600 gives [epoch-3600, epoch+82800), while period
		// stays in local seconds. Any other mode leaves start and end at 0.
		TimePeriod period = outPeriod;

		if (period == null)
			period = new TimePeriod(0L, 0L);

		long startTime = 0L;
		long endTime = 0L;

		int epoch = epochFor(year, month, day);
		boolean timeIsLocal = false;

		if ((timeMode == TimeMode.UTC) || (timeMode == TimeMode.BLT)) {
			startTime = epoch;
			endTime = epoch + 86400;
			if (timeMode == TimeMode.BLT)
				timeIsLocal = true;
			period.start = epoch;
			// period.end is inclusive, the day's last second at epoch+86399.
			period.end = epoch + 86400 - 1;
		} else if (timeMode == TimeMode.HLT) {
			int offset = Time.hostGmtOffset();

			startTime = epoch - (long) offset;
			endTime = epoch - (long) offset + 86400;
			period.start = epoch;
			period.end = epoch + 86400 - 1;
		}


		ArrayList<RecordingType> types = new ArrayList<RecordingType>(2);
		if (naps == NapIncludeType.ONLY)
			types.add(RecordingType.NAP);
		else if (naps == NapIncludeType.NO)
			types.add(RecordingType.SLEEP);
		else if (naps == NapIncludeType.YES) {
			types.add(RecordingType.SLEEP);
			types.add(RecordingType.NAP);
		} else
			throw new AssertionError();

		// Including IN_PROGRESS lets a night still being recorded count toward the totals.
		ArrayList<RecordingState> states = new ArrayList<RecordingState>(1);
		states.add(RecordingState.FINISHED);
		states.add(RecordingState.IN_PROGRESS);

		// Types, window, local flag and states come from above, and the remaining arguments are
		// fixed.
		return activityStore.recordingStore().getRecordings(types, startTime, endTime, Integer.MAX_VALUE, 0, true, timeIsLocal, RecordingFetchFlags.DEFAULT_FETCH, states, 0L, 0L, false, 0, null, false);
	}


	// aggregate the data in each of the recordings into the NightlyRecord
	void sumSleepRecordingsToNightlyRec(RecordingCursor cursor, NightlyRecord outRec) {
		// A one-element array lets sumSleepRecordingToNightlyRec accumulate time-to-sleep across
		// recordings.
		int[] ttsTotal = new int[1];

		// The count is taken first, so recordings whose slot cursor is null still count toward
		// totalSleepRecordings and the divisor while adding nothing to the sums.
		int recordingCount = cursor.getCount();
		while (cursor.moveToNext()) {
			Recording rec = cursor.recording();
			SlotCursor slotCursor = rec.slots();
			if (slotCursor != null) {
				sumSleepRecordingToNightlyRec(rec, slotCursor, outRec, ttsTotal);
				slotCursor.close();
			}
		}

		outRec.totalSleepRecordings = recordingCount;
		outRec.totalSleepSeconds = outRec.totalSecondsDeep + outRec.totalSecondsLight;

		// Integer division truncates, e.g. 1000 seconds over 3 recordings gives 333. Zero
		// recordings give 0.
		outRec.averageTimeToSleepSeconds = recordingCount != 0 ? ttsTotal[0] / recordingCount : 0;
	}

	/**
	 * Fields are added to outRec, not assigned, so callers reset it first. rec must be a
	 * RecordingSleep.
	 */
	void sumSleepRecordingToNightlyRec(Recording rec, SlotCursor slotCursor, NightlyRecord outRec, int[] outTtsTotal) {
		RecordingSleep recSleep = (RecordingSleep) rec;
		outRec.totalSecondsLight += recSleep.getSecsLight();
		outRec.totalSecondsDeep += recSleep.getSecsDeep();
		outRec.totalSecondsAwake += recSleep.getSecsAwake();
		outTtsTotal[0] += recSleep.getTimeToSleep();

		outRec.deepToLightTransitions += recSleep.getDeepToLight();
		outRec.lightToDeepTransitions += recSleep.getLightToDeep();
		outRec.sleepToAwakeTransitions += recSleep.getSleepToAwake();
		outRec.awakeToSleepTransitions += recSleep.getAwakeToSleep();
	}


	/** Hook for scoring a sleep day; does nothing by default. */
	void scoreSleepDay(NightlyRecord rec) {
	}


	/**
	 * Builds the FROM/WHERE part for oldNewSelect. Any value other than ONLY or NO, null included,
	 * gets both types through IN (...), whereas getCursorFor throws. Deleted and redundant rows
	 * are excluded, and the trailing space keeps any appended SQL separate.
	 */
	String oldNewSuffixSleep(NapIncludeType includeNaps) {

		StringBuilder sb = new StringBuilder();
		sb.append("FROM TRecording WHERE eType"); //$NON-NLS-1$
		if (includeNaps == NapIncludeType.ONLY) {
			sb.append('=');
			sb.append(RecordingType.NAP.value());
		} else if (includeNaps == NapIncludeType.NO) {
			sb.append('=');
			sb.append(RecordingType.SLEEP.value());
		} else {
			sb.append(" IN ("); //$NON-NLS-1$
			sb.append(RecordingType.NAP.value());
			sb.append(',');
			sb.append(RecordingType.SLEEP.value());
			sb.append(')');
		}

		sb.append(" AND eDeleteState=0 AND bRedundantForTime=0 "); //$NON-NLS-1$
		return sb.toString();
	}


}
