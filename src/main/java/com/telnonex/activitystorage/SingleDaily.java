package com.telnonex.activitystorage;

import com.telnonex.types.FPError;

import java.util.ArrayList;
import java.util.Calendar;

/** Provides single-day aggregations of the stored activity slots. */
public class SingleDaily extends Single {

	/** Creates an instance for the current day in BLT time mode. */
	public static SingleDaily create(ActivityStoreInternal asi) {
		return new SingleDaily(asi);
	}


	/** Creates an instance for the current day. The supplied TimeMode selects how
	 * timestamps are interpreted: UTC (no adjustment), BLT (device local time) or
	 * HLT (host local time). */
	public static SingleDaily create(ActivityStoreInternal asi, TimeMode timeMode) {
		return new SingleDaily(asi, timeMode);
	}

	/**
	 * Creates an instance for the given date and time mode.
	 */
	public static SingleDaily create(ActivityStoreInternal asi, int year, int month, int day, TimeMode timeMode) {
		return new SingleDaily(asi, year, month, day, timeMode);
	}

	private final int year;
	private final int month;
	private final int day;
	private final TimeMode timeMode;


	/**
	 * Date fields come from the default-zone calendar at construction, so an instance keeps that
	 * day even after midnight passes.
	 */
	private SingleDaily(ActivityStoreInternal asi) {
		super(asi);
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		timeMode = TimeMode.BLT;
	}

	private SingleDaily(ActivityStoreInternal asi, TimeMode timeMode) {
		super(asi);
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		this.timeMode = timeMode;
	}


	private SingleDaily(ActivityStoreInternal asi, int year, int month, int day, TimeMode timeMode) {
		super(asi);
		this.year = year;
		this.month = month;
		this.day = day;
		this.timeMode = timeMode;
	}


	/** Reads the day's slot records and fills the DailyRecord with their totals. */
	public FPError make(DailyRecord outRec) {
		FPError e;
		if (outRec == null)
			e = FPError.PARAM_ERR;
		else {
			outRec.reset();
			TimePeriod period = new TimePeriod(0L, 0L);
			SlotCursor cursor = getCursorFor(year, month, day, timeMode, period);
			if (cursor == null)
				e = FPError.DB_ERROR;
			else {
				SlotTotals totals = cursor.totals();
				// The totals are taken before the cursor is closed.
				cursor.close();
				if (totals == null)
					e = FPError.NOERR;
				else {
					outRec.totalDistance = totals.totalDistanceM;
					outRec.totalCalories = totals.totalKiloCalories;
					outRec.totalCaloriesRMR = totals.totalKiloCaloriesRMR;
					outRec.totalActiveTime = totals.totalActiveTime;
					outRec.totalSteps = totals.totalSteps;
					outRec.minutesActivityHigh = totals.minutesActiveHigh1m;
					outRec.minutesActivityLow = totals.minutesActiveLow1m;
					outRec.minutesActivityNo = 0;
					outRec.totalAerobicSteps = totals.totalAerobicSteps;
					outRec.fiveMinActiveHours = 0;


					outRec.goal.copyFrom(activityStore.userStore().defaultUser().goal());

					int offsetStart = 0;
					int offsetEnd = 0;

					// The period comes back in the mode's own time; subtracting the offsets turns
					// it into GMT for the header. BLT takes each end's offset from the nearest
					// slot, so the two can differ across a zone change, while HLT uses one host
					// offset for both. UTC needs no change.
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
					e = FPError.NOERR;
				}
			}
		}

		return e;
	}


	/** Partitions this day's data into buckets at a specific resolution. */
	public ActivityBucketizer.ActivityBucketizerResult slotsAtResolution(int resolution, SlotTotals outTotals) {

		TimePeriod period = new TimePeriod(0L, 0L);
		SlotCursor cursor = getCursorFor(year, month, day, timeMode, period);
		if (cursor == null)
			return null;

		if (outTotals != null) {
			SlotTotals totals = cursor.totals();
			outTotals.copyFrom(totals);
		}
		// Bucketing uses an exclusive end, so one second is added back to the inclusive period
		// end.
		ActivityBucketizer.ActivityBucketizerResult r = ActivityBucketizer.bucketizeFromCursor(cursor, resolution, period.start, period.end + 1L, timeMode);
		cursor.close();
		return r;
	}


	public TimeMode timeMode() {
		return this.timeMode;
	}


	/** Return the oldest date of slot-type data
	 * stored in the recorded summary data.
	 * @param timeMode UTC, HLT, BLT
	 * @param outYMD receives the oldest date found in the slot table
	 * @return error code
	 */
	public FPError oldestActivityDate(TimeMode timeMode, int[] outYMD) {
		ActivityDatabase db = activityStore.db();
		FPError e;
		if (db == null)
			e = FPError.DB_ERROR;
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(oldNewSelect(timeMode, true, false));
			sb.append(oldNewSuffixSlots());
			String query = sb.toString();
			long time = db.longForQuery(query, null);
			// A zero from the query is taken to mean no rows, so the date falls back to today in
			// the requested mode.
			if (time == 0L)
				time = todayForMode(timeMode);
			returnYMD((int) time, outYMD);
			e = FPError.NOERR;
		}
		return e;
	}


	/** @see #oldestActivityDate(TimeMode, int[]) */
	public FPError mostRecentActivityDate(TimeMode timeMode, int[] outYMD) {
		ActivityDatabase db = activityStore.db();
		FPError e;
		if (db == null)
			e = FPError.DB_ERROR;
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(oldNewSelect(timeMode, false, false));
			sb.append(oldNewSuffixSlots());
			String query = sb.toString();
			long time = db.longForQuery(query, null);
			if (time == 0L)
				time = todayForMode(timeMode);
			returnYMD((int) time, outYMD);
			e = FPError.NOERR;
		}
		return e;
	}


	/**
	 * Returns a cursor over the monitor and RMR slots of the given day.
	 */
	SlotCursor getCursorFor(int year, int month, int day, TimeMode timeMode, TimePeriod outPeriod) {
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
			if (timeMode == TimeMode.BLT) {
				timeIsLocal = true;
			}
			period.start = epoch;
			period.end = epoch + 86400 - 1;
		} else if (timeMode == TimeMode.HLT) {

			int hostOfs = Time.hostGmtOffset();
			startTime = epoch - (long) hostOfs;
			endTime = epoch - (long) hostOfs + 86400;
			period.start = epoch;
			period.end = epoch + 86400 - 1;
		}

		ArrayList<SlotType> types = new ArrayList<SlotType>(2);
		types.add(SlotType.MONITOR);
		types.add(SlotType.RMR);
		return activityStore.slotStore().getSlots(types, startTime, endTime, timeIsLocal);
	}


	/**
	 * Only monitor slots not flagged redundant count toward the oldest and newest dates.
	 */
	String oldNewSuffixSlots() {
		StringBuilder sb = new StringBuilder();
		sb.append("FROM TSlot WHERE eSlotType=").append(SlotType.MONITOR.value()) //$NON-NLS-1$
			.append(" AND bRedundantForTime=0"); //$NON-NLS-1$
		return sb.toString();
	}

}
