/*
 * Sleep recording that keeps per-night totals alongside the base recording's times: light, deep
 * and awake seconds, stage transition counts, time to sleep and measurement settings. The totals
 * are not computed here; syncSlotsToRecording runs SleepBucketizer2 over the recording's slots and
 * copies the result into the fields. close, forceCloseSelf and snapshot first settle the end time
 * and then call it. The fields are written to TRecordingSleep through getDerivedContentValues and
 * read back by the cursor constructor, using the aliases that static_initializer appends to the
 * base column list. fast_sleep_rollup builds per-day sums in a temporary table and aggregates them
 * into a rollup.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordingSleep extends Recording {
	/**
	 * The totals from here down to the awake-to-sleep count are set only by syncSlotsToRecording,
	 * the cursor constructor, assign and the setters; clear resets them to zero.
	 */
	private int timeToSleep;
	private int totalSecsLight;
	private int totalSecsDeep;	
	private int totalSecsAwake;
	private int totalDeepToLightTransitions;
	private int totalLightToDeepTransitions;
	private int totalSleepToAwakeTransitions;
	private int totalAwakeToSleepTransitions;
	/**
	 * Defaults to UNSUPPORTED in the non-cursor constructors and in clear; it is stored as value()
	 * and restored with SleepMeasurementSite.fromValue.
	 */
	private SleepMeasurementSite measurementSite;
	private int measurementSensitivity;
	private int measurementType;
	
	/**
	 * Sleep totals keep Java's default of zero until slots are bucketized or a setter runs.
	 */
	public RecordingSleep() {
		super();
		setType(RecordingType.SLEEP);
		measurementSite = SleepMeasurementSite.UNSUPPORTED;
		measurementSensitivity = 0;
		measurementType = 0;
	}

	/**
	 * Copies the base state and every sleep field through assign, so the copy matches rhs field
	 * for field.
	 */
	public RecordingSleep(RecordingSleep rhs) {
		super();
		assign(rhs);
	}

	public RecordingSleep(long genId, long uniqueRecordId, ActivityLocation loc, long tStart, int offsetStart, long tEnd, int offsetEnd, boolean bUserCreated) {
		super(genId, uniqueRecordId, loc, tStart, offsetStart, tEnd, offsetEnd);
		setType(RecordingType.SLEEP);
		// Only a true flag marks the record user-created; the shorter constructor passes false.
		if (bUserCreated) setUserCreated();
		measurementSite = SleepMeasurementSite.UNSUPPORTED;
		measurementSensitivity = 0;
		measurementType = 0;
	}

	public RecordingSleep(long genId, long uniqueRecordId, ActivityLocation loc, long tStart, int offsetStart, long tEnd, int offsetEnd) {
		this(genId, uniqueRecordId, loc, tStart, offsetStart, tEnd, offsetEnd, false);
	}

	/**
	 * The cursor must come from a query built on db_columns(), because the sleep fields are read
	 * by the aliases such as tts_RS that static_initializer adds.
	 */
	public RecordingSleep(Cursor cursor) {
		super(cursor);
		this.setType(RecordingType.SLEEP);

		timeToSleep             = cursor.getInt(cursor.getColumnIndex("tts_RS"));

		totalSecsLight          = cursor.getInt(cursor.getColumnIndex("tsl_RS"));
		totalSecsDeep           = cursor.getInt(cursor.getColumnIndex("tsd_RS"));
		totalSecsAwake          = cursor.getInt(cursor.getColumnIndex("tsa_RS"));

		totalDeepToLightTransitions = cursor.getInt(cursor.getColumnIndex("td2l_RS"));
		totalLightToDeepTransitions = cursor.getInt(cursor.getColumnIndex("tl2d_RS"));
		totalSleepToAwakeTransitions= cursor.getInt(cursor.getColumnIndex("ts2a_RS"));
		totalAwakeToSleepTransitions= cursor.getInt(cursor.getColumnIndex("ta2s_RS"));

		measurementSite = SleepMeasurementSite.fromValue(cursor.getInt(cursor.getColumnIndex("msite_RS")));
		measurementSensitivity = cursor.getInt(cursor.getColumnIndex("msen_RS"));
		measurementType = cursor.getInt(cursor.getColumnIndex("mtype_RS"));
	}


	/**
	 * Returns null when slots() gives no cursor; otherwise the rows are copied into a list and the
	 * cursor is closed before returning.
	 */
	ArrayList<SlotSleep> slotArray() {
		SlotCursor cursor = slots();
		if (cursor == null) return null;
		ArrayList<SlotSleep> ret = cursor.vectorSleep();
		cursor.close();
		return ret;
	}

	public int getTimeToSleep() {
		return timeToSleep;
	}

	public void setTimeToSleep(int timeToSleep) {
		this.timeToSleep = timeToSleep;
	}

	// Sleep is light + deep
	public int getSecsSleep() {
		return totalSecsLight + totalSecsDeep;
	}

	public int getSecsLight() {
		return totalSecsLight;
	}

	public void setSecsLight(int secsLight) {
		this.totalSecsLight = secsLight;
	}

	public int getSecsDeep() {
		return totalSecsDeep;
	}

	public void setSecsDeep(int secsDeep) {
		this.totalSecsDeep = secsDeep;
	}

	public int getSecsAwake() {
		return totalSecsAwake;
	}

	public void setSecsAwake(int secsAwake) {
		this.totalSecsAwake = secsAwake;
	}

	public int getDeepToLight() {
		return totalDeepToLightTransitions;
	}

	void setDeepToLightTransitions(int deepToLight) {
		this.totalDeepToLightTransitions = deepToLight;
	}

	public int getLightToDeep() {
		return totalLightToDeepTransitions;
	}

	void setLightToDeepTransitions(int lightToDeep) {
		this.totalLightToDeepTransitions = lightToDeep;
	}

	public int getSleepToAwake() {
		return totalSleepToAwakeTransitions;
	}

	void setSleepToAwakeTransitions(int sleepToAwake) {
		this.totalSleepToAwakeTransitions = sleepToAwake;
	}

	public int getAwakeToSleep() {
		return totalAwakeToSleepTransitions;
	}

	void setAwakeToSleepTransitions(int awakeToSleep) {
		this.totalAwakeToSleepTransitions = awakeToSleep;
	}

	public SleepMeasurementSite getMeasurementSite() {
		return measurementSite;
	}

	public int getMeasurementSensitivity() {
		return measurementSensitivity;
	}

	public int getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementSite(SleepMeasurementSite measurementSite) {
		this.measurementSite = measurementSite;
	}

	public void setMeasurementSensitivity(int measurementSensitivity) {
		this.measurementSensitivity = measurementSensitivity;
	}

	public void setMeasurementType(int measurementType) {
		this.measurementType = measurementType;
	}

	/**
	 * Collects marker times between the recording's start and end. Snooze triggers are always
	 * included; which alarm triggers are added depends on whether the record counts as manual.
	 */
	public long[] getAlarmFireTimes() {
		ActivityStoreInternal asi = ActivityStoreInternal.getInstance();

		long generatorId = this.generatorId;
		// A user-touched record, or one whose generator type is SERVER, is queried with generator
		// id 0, so markers from any source are searched.
		if (this.userTouched()) {
			generatorId = 0; // They touched it, so it is now a manual record
		} else {
			GenType type = asi.genStore().genTypeOfId(getGeneratorId());
			if (type == GenType.SERVER)
				generatorId = 0; // Server record - treat as manual
		}

		ArrayList<MarkerType> markerTypes = new ArrayList<MarkerType>();
		markerTypes.add(MarkerType.SNOOZE_ALARM_TRIGGER);

		// Example: a generator record of type NAP searches snooze and nap triggers, while a manual
		// one searches snooze, smart and nap triggers.
		if (generatorId == 0) {
			markerTypes.add(MarkerType.SMART_ALARM_TRIGGER);
			markerTypes.add(MarkerType.NAP_ALARM_TRIGGER);
		} else {
			if (getType() == RecordingType.NAP) {
				markerTypes.add(MarkerType.NAP_ALARM_TRIGGER);
			} else {
				markerTypes.add(MarkerType.SMART_ALARM_TRIGGER);
			}
		}

		return asi.slotStore().getTimesOfMarkersWithActivityTypeForPeriod(getTimestampStart(), getTimestampEnd(), markerTypes, generatorId);
	}

	/**
	 * The slots are rebucketized only when the base close succeeds; the result is false if either
	 * step fails.
	 */
	public boolean close(ActivityStoreInternal asi, long epochTime, int gmtOffset, boolean autoStopped) {
		boolean ret = close(asi, epochTime, gmtOffset);
		if (ret) {
			if (autoStopped) setGenAutoStopped();
			ret = syncSlotsToRecording(asi);
		}
		return ret;
	}

	@Override
	public void forceCloseSelf() {
		// Only an in-progress recording is rewritten; any other state is logged and left
		// unchanged.
		if (inProgress()) {
			super.forceCloseSelf();
			// slotArray() can return null, which is treated the same as having no slots.
			ArrayList<SlotSleep> mySlots = slotArray();
			if (mySlots == null) mySlots = new ArrayList<SlotSleep>();
			SlotSleep slotLast;
			if (mySlots.size() == 0) {
				// In this case we can't really do anything except nail it to 0 secs duration
				this.timestampEnd = this.timestampStart;
				this.gmtOffsetEnd = this.gmtOffsetStart;
			} else {
				// The end is one second past the last slot's timestamp: a last slot at 1000 gives
				// an end of 1001, with that slot's offset.
				slotLast = mySlots.get(mySlots.size() - 1);
				this.timestampEnd = slotLast.getTimestamp() + 1;
				this.gmtOffsetEnd = slotLast.utOffset();
			}			
			// Caps the duration at 72000 s. Example: start 0 and last slot 80000 give an end of
			// 72000 and a duration of 72000.
			long maxDurationS = 20 * 60 * 60; // 20 hours
			if ((timestampEnd - timestampStart) > maxDurationS)
				timestampEnd = timestampStart + maxDurationS;
			this.duration = (int) (timestampEnd - timestampStart);
			
			// With no slots the earlier totals are kept, because there is nothing to bucketize.
			if (mySlots.size() != 0) syncSlotsToRecording();
		} else {
			Log.w("BKC DEBUG", "Got forceCloseSelf on a recording that wasn't in progress!  State = " + getState() + ", this = " + this);
		}
	}

	@Override
	public void clear() {
		super.clear();
		timeToSleep = 0;
		totalSecsLight = 0;
		totalSecsDeep = 0;
		totalSecsAwake = 0;
		totalDeepToLightTransitions = 0;
		totalLightToDeepTransitions = 0;
		totalSleepToAwakeTransitions = 0;
		totalAwakeToSleepTransitions = 0;
		measurementSite = SleepMeasurementSite.UNSUPPORTED;
		measurementSensitivity = 0;
		measurementType = 0;
	}


	@Override
	public boolean snapshot() {
		boolean ret = true;
		if (this.inProgress()) {
			Generator gen = getGenerator();
			long maxDurationS;
			SlotCursor cursor;
			// A nonzero end is kept as it is. Otherwise the end comes from the last slot, but only
			// if a cursor, a last row and a generator all exist. Failing that, it is the
			// generator's last sync time or the current time, with the start offset.
			if (timestampEnd == 0) {
				cursor = this.slots();
				Slot slotLast;
				if (cursor != null && cursor.moveToLast() && gen != null) {
					slotLast = cursor.slot();
					timestampEnd = slotLast.getTimestamp() + 1;
					gmtOffsetEnd = slotLast.utOffset();
				} else {
					if (gen != null) {
						timestampEnd = gen.lastSyncTimeUT();
					} else {
						timestampEnd = Time.time();
					}
					gmtOffsetEnd = gmtOffsetStart;
				}
				if (cursor != null) cursor.close();
			}

			// An end before the start is replaced with the current time; the next check then
			// enforces at least one second.
			if (timestampEnd < timestampStart) {
				timestampEnd = Time.time();
			}

			// Example: start 500 and end 500 give an end of 501 and a duration of 1.
			if (timestampEnd <= timestampStart)
				timestampEnd = timestampStart + 1;

			maxDurationS = 20 * 60 * 60; // 20 hours
			if ((timestampEnd - timestampStart) > maxDurationS) {
				timestampEnd = timestampStart + maxDurationS;
				Log.d("BKC DEBUG", "snapshot: Clamping duration");
				Log.d("BKC DEBUG", "snapshot: Duration is " + (timestampEnd - timestampStart));
			}
			
			// The band-local end is the UTC end plus the end offset: end 1000 with offset 3600
			// gives 4600.
			bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;

			duration = (int) (timestampEnd - timestampStart);

			// Snapshot fails only when bucketizing fails.
			ret = syncSlotsToRecording();
		}
		return ret;
	}

	public boolean syncSlotsToRecording() {
		return syncSlotsToRecording(ActivityStoreInternal.getInstance());
	}
	
	/**
	 * Returns false when the bucketizer returns null or a result that is not ok, and the stored
	 * totals are then left untouched. On success all eight totals are replaced, but the
	 * measurement fields are not touched.
	 */
	boolean syncSlotsToRecording(ActivityStoreInternal asi) {
		boolean ret = true;
		if (ret) {
			SleepBucketizer2.SleepBucketizerResult totals = SleepBucketizer2.bucketize(asi, this);
			if (totals == null || !totals.ok()) {
				ret = false;
			} else
				ret = true;
			if (ret) {
				this.timeToSleep = totals.timeToSleep;
				this.totalSecsLight = totals.totalSecsLight;
				this.totalSecsDeep = totals.totalSecsDeep;
				this.totalSecsAwake = totals.totalSecsAwake;
				this.totalDeepToLightTransitions = totals.totalDeepToLightTransitions;
				this.totalLightToDeepTransitions = totals.totalLightToDeepTransitions;
				this.totalSleepToAwakeTransitions = totals.totalSleepToAwakeTransitions;
				this.totalAwakeToSleepTransitions = totals.totalAwakeToSleepTransitions;
			}
		}
		return ret;
	}
	
	@Override
	String getDerivedTableName() {
		return "TRecordingSleep";
	}

	@Override
	ContentValues getDerivedContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("nTimeToSleep", timeToSleep);
		cv.put("nTotalSecsLight", totalSecsLight);
		cv.put("nTotalSecsDeep", totalSecsDeep);
		cv.put("nTotalSecsAwake", totalSecsAwake);
		cv.put("nTotalDeepToLightTransitions", totalDeepToLightTransitions);
		cv.put("nTotalLightToDeepTransitions", totalLightToDeepTransitions);
		cv.put("nTotalSleepToAwakeTransitions", totalSleepToAwakeTransitions);
		cv.put("nTotalAwakeToSleepTransitions", totalAwakeToSleepTransitions);
		cv.put("eMeasurementSite", measurementSite.value());
		cv.put("nMeasurementSensitivity", measurementSensitivity);
		cv.put("nMeasurementType", measurementType);
		return cv;
	}
	
	@Override
	boolean dbReleaseRecordingSlots(ActivityDatabase db) {
		String whereString = "_recordingId=?";
		String[] args = { String.valueOf(dbid()) };
		if (this.getManuallyCreated()) {
			// TSlot must be cleared first, because its subquery finds slot ids through the
			// TSlotSleepDetail rows that the next delete removes.
			db.delete("TSlot", "_id IN (SELECT _slotId FROM TSlotSleepDetail WHERE _recordingId=?)", args);
			db.delete("TSlotSleepDetail", whereString, args);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("_recordingId", 0);
			db.update("TSlotSleepDetail", cv, whereString, args);
		}
		return true;
	}


	/**
	 * These stay null until static_initializer runs, so the accessors below return null before
	 * then.
	 */
	private static ArrayList<String> s_cols;
	private static HashMap<String,String> s_join;
	private static ArrayList<String> s_aggregates;

	static ArrayList<String> db_columns() {
		return s_cols;
	}

	static HashMap<String, String> db_join_map() {
		return s_join;
	}

	static ArrayList<String> db_aggregates() {
		return s_aggregates; 
	}

	/**
	 * Sleep adds no where clauses for fetch flags.
	 */
	static void db_where_for_flags(ArrayList<String> whereList,
			RecordingFetchFlags flags) {
	}

	static void collect_totals(Cursor cursor, RecordingTotals outTotals, RecordingQuery query) {
		// Nothing should be implemented here, since we don't pump out totals when querying sleep
	}

	/**
	 * The base lists are cloned, so the sleep additions do not change the lists Recording returns.
	 * The aggregates are copied with no additions.
	 */
	static void static_initializer() {
		s_cols = (ArrayList<String>) Recording.db_columns().clone();
		s_cols.add("TRecordingSleep.nTimeToSleep AS tts_RS");
		s_cols.add("TRecordingSleep.nTotalSecsLight AS tsl_RS");
		s_cols.add("TRecordingSleep.nTotalSecsDeep AS tsd_RS");
		s_cols.add("TRecordingSleep.nTotalSecsAwake AS tsa_RS");
		s_cols.add("TRecordingSleep.nTotalDeepToLightTransitions AS td2l_RS");
		s_cols.add("TRecordingSleep.nTotalLightToDeepTransitions AS tl2d_RS");
		s_cols.add("TRecordingSleep.nTotalSleepToAwakeTransitions AS ts2a_RS");
		s_cols.add("TRecordingSleep.nTotalAwakeToSleepTransitions AS ta2s_RS");
		s_cols.add("TRecordingSleep.eMeasurementSite AS msite_RS");
		s_cols.add("TRecordingSleep.nMeasurementSensitivity AS msen_RS");
		s_cols.add("TRecordingSleep.nMeasurementType AS mtype_RS");
		s_join = (HashMap<String,String>) Recording.db_join_map().clone();
		s_join.put("TRecordingSleep", "TRecording._id=TRecordingSleep._recordingId");
		s_aggregates = (ArrayList<String>) Recording.db_aggregates().clone();
	}

	/**
	 * Aggregates the per-day rows of TNightTotals. count(*) is the number of days with data, and
	 * each avg, min and max is taken across days.
	 */
	static private final String fast_sleep_rollup_query_string = "SELECT count(*),min(tEarly),max(tLate),avg(TTS),min(TTS),max(TTS),avg(nLight),total(nLight),avg(nDeep),total(nDeep),avg(nAwake),total(nAwake),avg(nSleep),min(nSleep),max(nSleep),total(nSleep),avg(nDur),min(nDur),max(nDur),total(nDur) FROM TNightTotals"; 
	/**
	 * The BLT form groups by year and day of year of tTimeBLTEnd read as UTC. The HLT form groups
	 * by tTimeEnd converted to device local time. Both keep only rows that are not deleted and not
	 * redundant.
	 */
	static private final String fast_sleep_rollup_prep_string_BLT = "CREATE TEMP TABLE TNightTotals AS SELECT strftime('%Y%j',TRecording.tTimeBLTEnd,'unixepoch') as YD,min(TRecording.tTimeEnd) as tEarly,max(TRecording.tTimeEnd) as tLate,total(TRecording.nDurationS) nDur,total(TRecordingSleep.nTimeToSleep) as TTS,total(TRecordingSleep.nTotalSecsLight) as nLight,total(TRecordingSleep.nTotalSecsDeep) as nDeep,total(TRecordingSleep.nTotalSecsAwake) as nAwake,total(TRecordingSleep.nTotalSecsLight+TRecordingSleep.nTotalSecsDeep) as nSleep FROM TRecording JOIN TRecordingSleep on TRecording._id=TRecordingSleep._recordingId WHERE TRecording.tTimeBLTEnd BETWEEN ? AND ? AND TRecording.eType IN (?,?) AND eDeleteState=0 AND bRedundantForTime=0 GROUP BY YD";
	static private final String fast_sleep_rollup_prep_string_HLT = "CREATE TEMP TABLE TNightTotals AS SELECT strftime('%Y%j',TRecording.tTimeEnd,'unixepoch', 'localtime') as YD,min(TRecording.tTimeEnd) as tEarly,max(TRecording.tTimeEnd) as tLate,total(TRecording.nDurationS) nDur,total(TRecordingSleep.nTimeToSleep) as TTS,total(TRecordingSleep.nTotalSecsLight) as nLight,total(TRecordingSleep.nTotalSecsDeep) as nDeep,total(TRecordingSleep.nTotalSecsAwake) as nAwake,total(TRecordingSleep.nTotalSecsLight+TRecordingSleep.nTotalSecsDeep) as nSleep FROM TRecording JOIN TRecordingSleep on TRecording._id=TRecordingSleep._recordingId WHERE TRecording.tTimeEnd BETWEEN ? AND ? AND TRecording.eType IN (?,?) AND eDeleteState=0 AND bRedundantForTime=0 GROUP BY YD";
	static private final String fast_sleep_rollup_cleanup_string = "DROP TABLE TNightTotals";
	/**
	 * It is synchronized because every call creates and drops a temporary table with the same
	 * fixed name.
	 */
	static synchronized boolean fast_sleep_rollup(ActivityDatabase db, TimeMode bandLocalTime, NapIncludeType includeNaps,
			long startUtcTimestampS, long endUtcTimestampS, SleepRecordingRollup out) {
		boolean ret = false;

		String prepString = null;
		switch (bandLocalTime) {
		case HLT:
			prepString = fast_sleep_rollup_prep_string_HLT;
			// The bounds are moved by the host offset before being compared with UTC tTimeEnd.
			// Example: with an offset of 3600, a start of 86400 becomes 82800.
			startUtcTimestampS -= Time.hostGmtOffset();
			endUtcTimestampS -= Time.hostGmtOffset();
			break;

		case BLT:	
			prepString = fast_sleep_rollup_prep_string_BLT;
			break;

		case UTC:
			// UTC mode is rejected with an AssertionError before any SQL runs.
			throw new AssertionError("Not supported");
		}
		
		// BETWEEN is inclusive, so the end of the range is moved back by one second.
		Object[] args = new Object[4];
		args[0] = new Long(startUtcTimestampS);
		args[1] = new Long(endUtcTimestampS-1);
		switch (includeNaps) {
		case YES:
			args[2] = new Integer(RecordingType.SLEEP.value());
			args[3] = new Integer(RecordingType.NAP.value());
			break;
		case NO:
			// NO and ONLY bind the same type twice, so IN (?,?) matches a single type.
			args[2] = args[3] = new Integer(RecordingType.SLEEP.value());
			break;
		case ONLY:
			args[2] = args[3] = new Integer(RecordingType.NAP.value());
			break;
		}
		// The DROP below runs even when an exception occurs after this point, so the temporary
		// table is not left behind.
		db.execSQL(prepString,args);
		String queryString = fast_sleep_rollup_query_string;
		Cursor cursor    = null;
		try {
		cursor = db.rawQuery(queryString, null);
		// An aggregate with no GROUP BY returns one row even when no days match, so ret can be
		// true with nDaysWithData 0.
		if (cursor.moveToFirst()) {
			// Columns are read by position, in the order of the SELECT list in the rollup query.
			out.nDaysWithData = cursor.getInt(0);
			out.tEarliestDataGmt = cursor.getInt(1);
			out.tMostRecentDataGmt = cursor.getInt(2);

			out.nTimeToSleepAvg = cursor.getInt(3);
			out.nTimeToSleepMin = cursor.getInt(4);
			out.nTimeToSleepMax = cursor.getInt(5);

			out.nLightAvg = cursor.getInt(6);
			out.nLightTotal = cursor.getInt(7);			
			out.nDeepAvg = cursor.getInt(8);
			out.nDeepTotal = cursor.getInt(9);
			out.nAwakeAvg = cursor.getInt(10);
			out.nAwakeTotal = cursor.getInt(11);
			out.nSleepAvg = cursor.getInt(12);
			out.nSleepMin = cursor.getInt(13);
			out.nSleepMax = cursor.getInt(14);
			out.nSleepTotal = cursor.getInt(15);
			out.nInBedAvg = cursor.getInt(16);
			out.nInBedMin = cursor.getInt(17);
			out.nInBedMax = cursor.getInt(18);
			out.nInBedTotal = cursor.getInt(19);
			ret = true;
		}
		} finally {
		if (cursor != null) cursor.close();
		db.execSQL(fast_sleep_rollup_cleanup_string);
		}
		return ret;
	}

	/**
	 * Copies the base fields through super.assign, then every sleep and measurement field.
	 */
	private void assign(RecordingSleep rhs) {
		super.assign(rhs);
		this.timeToSleep = rhs.timeToSleep;
		this.totalSecsLight = rhs.totalSecsLight;
		this.totalSecsDeep = rhs.totalSecsDeep;
		this.totalSecsAwake = rhs.totalSecsAwake;
		this.totalDeepToLightTransitions = rhs.totalDeepToLightTransitions;
		this.totalLightToDeepTransitions = rhs.totalLightToDeepTransitions;
		this.totalSleepToAwakeTransitions = rhs.totalSleepToAwakeTransitions;
		this.totalAwakeToSleepTransitions = rhs.totalAwakeToSleepTransitions;
		this.measurementSite = rhs.measurementSite;
		this.measurementSensitivity = rhs.measurementSensitivity;
		this.measurementType = rhs.measurementType;
	}
}
