/*
 * Abstract base for one stored activity recording: it holds the UTC start and end in epoch
 * seconds, their GMT offsets, the band-local times (UTC plus offset), the duration, a bit-flag
 * word and row ids of the linked location, blob and heart-rate slots. The cursor constructor reads
 * a joined row whose aliased column names come from static_initializer, so that must run before
 * db_columns, db_join_map or db_aggregates return non-null lists. getBaseContentValues writes the
 * TRecording row, and subclasses supply their own table through getDerivedContentValues, keyed by
 * _recordingId. Heart slots, slot cursors and generators are fetched on demand through the
 * ActivityStoreInternal singleton.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Recording {
	/**
	 * The flag bits all live in the single int flags and are persisted as nFlags; the six masks
	 * are 1, 2, 4, 8, 16 and 32, so they never overlap.
	 */
	private static final int FLAG_USER_CHANGED_TIME = 0x01 << 0; // 1 if user fiddled with the start or end times.

	private static final int FLAG_USER_CREATED = 0x01 << 1; // 1 if the user created this by hand (e.g. sleep).

	private static final int FLAG_GEN_AUTO_STOPPED = 0x01 << 2; // 1 if generator decided to stop this, not the user.

	static final int FLAG_HIDDEN = 0x01 << 3; // 1 if user has deleted somehow.

	private static final int FLAG_MANUALLY_CREATED = 0x01 << 4; // 1 if the user created this by hand (e.g. sleep) but
																// we're not showing the difference.

	private static final int FLAG_HIDE_FROM_SERVER = 0x01 << 5; //1 if user has exercised the delete option from the UI.

	/**
	 * Log tag used when close rejects a recording whose start lies after its end.
	 */
	private static final String kMe = "Recording";
	private RecordingType recordingType;
	private RecordingState recordingState;
	private long uniqueRecId;
	long timestampStart; // epoch seconds
	int gmtOffsetStart; //time offset tStart from UTC at location start
	/**
	 * Normally timestampStart plus gmtOffsetStart, e.g. 1000 + 3600 = 4600; the cursor constructor
	 * reads it as stored instead of recomputing it.
	 */
	private long bandLocalTimestampStart; // epoch seconds
	long timestampEnd; // epoch seconds
	int gmtOffsetEnd;
	long bandLocalTimestampEnd;
	/**
	 * End minus start in seconds, narrowed to int.
	 */
	int duration; // seconds
	private ActivityLocation location;
	private DeleteState deleteState;

	private String name;
	private boolean redundantForTime;
	private SlotHeart heartSlotStart;
	private SlotHeart heartSlotEnd;
	private int autoName;
	private byte[] userData;
	private int flags;
	/**
	 * Zero when the recording has no database row; getBaseWhereArgs and getDerivedWhereArgs key on
	 * it.
	 */
	long id; // DBID
	long generatorId;
	/**
	 * Row ids of the linked location, blob and heart-rate slots; zero means no link, and
	 * heartSlotStart and heartSlotEnd skip the lookup in that case.
	 */
	private long locationId;
	private long blobId;
	private long heartRateStart;
	private long heartRateEnd;

	/**
	 * Times, ids and flags keep their zero defaults; only the enum fields are given starting
	 * values.
	 */
	Recording() {
		recordingType = RecordingType.UNDEFINED;
		recordingState = RecordingState.UNDEFINED;
		deleteState = DeleteState.NOT_DELETED;
	}

	/**
	 * Derives the band-local times and duration from the arguments: start 1000 with offset 3600
	 * and end 1600 with offset 3600 give band-local 4600 and 5200 and duration 600.
	 */
	Recording(final long _genId, final long uniqueRecId, final ActivityLocation loc, final long startTime,
			final int startOffset, final long endTime, final int endOffset) {
		generatorId = _genId;
		recordingType = RecordingType.UNDEFINED;
		recordingState = RecordingState.UNDEFINED;

		this.uniqueRecId = uniqueRecId;
		timestampStart = startTime;
		gmtOffsetStart = startOffset;
		bandLocalTimestampStart = timestampStart + gmtOffsetStart;
		timestampEnd = endTime;
		gmtOffsetEnd = endOffset;
		bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;
		duration = (int) (endTime - startTime);
		location = loc;
		deleteState = DeleteState.NOT_DELETED;
	}

	/**
	 * Copies through assign, so location, userData and the cached heart slots are shared
	 * references, not duplicates.
	 */
	public Recording(Recording rhs) {
		assign(rhs);
	}

	/**
	 * Expects the aliases built in static_initializer, including the spelling nUnqiueRecId_R. When
	 * _id_R is 0 nothing else is read, the type stays UNDEFINED so ok() returns false, and
	 * recordingState and deleteState stay null.
	 */
	Recording(Cursor cursor) {
		recordingType = RecordingType.UNDEFINED;
		id = cursor.getLong(cursor.getColumnIndex("_id_R"));
		if (id != 0) {
			setType(cursor.getInt(cursor.getColumnIndex("eType_R")));
			setState(cursor.getInt(cursor.getColumnIndex("eState_R")));
			
			generatorId = cursor.getLong(cursor.getColumnIndex("_generatorId_R"));
			locationId = cursor.getLong(cursor.getColumnIndex("_locationId_R"));
			blobId = cursor.getLong(cursor.getColumnIndex("_blobId_R"));
			heartRateStart = cursor.getLong(cursor.getColumnIndex("_heartRateStart_R"));
			heartRateEnd = cursor.getLong(cursor.getColumnIndex("_heartRateEnd_R"));

			uniqueRecId = cursor.getLong(cursor.getColumnIndex("nUnqiueRecId_R"));
			timestampStart = cursor.getLong(cursor.getColumnIndex("tTimeStart_R"));
			gmtOffsetStart = cursor.getInt(cursor.getColumnIndex("nOffsetFromGmtSecsStart_R"));
			bandLocalTimestampStart = cursor.getLong(cursor.getColumnIndex("tTimeBltStart_R"));
			timestampEnd = cursor.getLong(cursor.getColumnIndex("tTimeEnd_R"));
			gmtOffsetEnd = cursor.getInt(cursor.getColumnIndex("nOffsetFromGmtSecsEnd_R"));
			bandLocalTimestampEnd = cursor.getLong(cursor.getColumnIndex("tTimeBltEnd_R"));
			duration = cursor.getInt(cursor.getColumnIndex("nDuration_R"));

			location = new ActivityLocation(cursor.getDouble(cursor.getColumnIndex("nLat_R")),
					cursor.getDouble(cursor.getColumnIndex("nLon_R")),
					cursor.getDouble(cursor.getColumnIndex("nAlt_R")), cursor.getInt(cursor.getColumnIndex("tLoc_R")));
			deleteState = DeleteState.fromValue(cursor.getInt(cursor.getColumnIndex("eDeleteState_R")));
			name = cursor.getString(cursor.getColumnIndex("szRecordingName_R"));
			redundantForTime = cursor.getInt(cursor.getColumnIndex("bRedundantForTime_R")) != 0;
			autoName = cursor.getInt(cursor.getColumnIndex("nAutoName_R"));
			userData = cursor.getBlob(cursor.getColumnIndex("blob_R"));
			flags = cursor.getInt(cursor.getColumnIndex("nFlags_R"));
		}
	}

	/**
	 * False after the cursor constructor hits an id of 0 and after clear(); close asserts on it.
	 */
	public boolean ok() {
		return recordingType != RecordingType.UNDEFINED;
	}

	public RecordingType getType() {
		return recordingType;
	}

	void setType(final int recordingType) {
		setType(RecordingType.fromValue(recordingType));
	}

	void setType(final RecordingType recordingType) {
		this.recordingType = recordingType;
	}

	public RecordingState getState() {
		return recordingState;
	}

	void setState(final int recordingState) {
		setState(RecordingState.fromValue(recordingState));
	}

	public void setState(final RecordingState recordingState) {
		this.recordingState = recordingState;
	}

	// this time is in UTC, epoch secs
	public long getTimestampStart() {
		return timestampStart;
	}

	public long getBandLocalTimestampStart() {
		return bandLocalTimestampStart;
	}

	void setBandLocalTimestampStart(long bandLocalTimestampStart) {
		this.bandLocalTimestampStart = bandLocalTimestampStart;
	}

	public int utOffsetStart() {
		return gmtOffsetStart;
	}

	// this time is in UTC, epoch secs
	public long getTimestampEnd() {
		return timestampEnd;
	}

	/**
	 * Throws AssertionError once FINISHED. Start 1000 with offset 3600 and epochSecs 1900 give end
	 * offset 3600, band-local end 5500 and duration 900.
	 */
	public void updateTimestampEndOfOpenRecording(final long epochSecs) {
		if (recordingState == RecordingState.FINISHED) {
			throw new AssertionError();
		}
		timestampEnd = epochSecs;

		// the end offset is taken over from the start
		gmtOffsetEnd = gmtOffsetStart;
		bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;
		duration = (int) (timestampEnd - timestampStart);
	}

	/**
	 * Unlike updateTimestampEndOfOpenRecording, this leaves bandLocalTimestampEnd and duration as
	 * they were, so those must be set separately to stay consistent.
	 */
	void setTimestampEnd(long epochSecs) {
		timestampEnd = epochSecs;
	}

	public long getBandLocalTimestampEnd() {
		return bandLocalTimestampEnd;
	}

	void setBandLocalTimestampEnd(long bandLocalTimestampEnd) {
		this.bandLocalTimestampEnd = bandLocalTimestampEnd;
	}

	public int utOffsetEnd() {
		return gmtOffsetEnd;
	}

	void setUtOffsetEnd(int gmtOffsetEnd) {
		this.gmtOffsetEnd = gmtOffsetEnd;
	}

	public int getDuration() {
		return duration;
	}

	void setDuration(int duration) {
		this.duration = duration;
	}

	public long getGeneratorId() {
		return generatorId;
	}

	public long getUniqueId() {
		return uniqueRecId;
	}

	public ActivityLocation getLocation() {
		return location;
	}

	public DeleteState getDeleteState() {
		return deleteState;
	}

	public void setDeleteState(final DeleteState deleteState) {
		this.deleteState = deleteState;
	}

	public String getName() {
		return name;
	}

	/**
	 * Clearing autoName makes getBaseContentValues write NULL for nAutoName.
	 */
	public void setName(final String name) {
		this.name = name;
		autoName = 0;
	}

	public boolean getRedundantForTime() {
		return redundantForTime;
	}

	public void setRedundantForTime() {
		redundantForTime = true;
	}

	public void clearRedundantForTime() {
		redundantForTime = false;
	}

	/**
	 * Reloads only when the cache is null or not ok and a heart-rate id is set; if the lookup
	 * fails or the slot isn't HEART_RATE, the old cached value, possibly null, is returned. The
	 * type check guards the cast.
	 */
	public SlotHeart heartSlotStart() {
		if (heartSlotStart == null || !heartSlotStart.ok()) {
			if (heartRateStart != 0) {
				final ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
				final Slot slot = asi.slotStore().getSlotById(heartRateStart);
				if (slot != null && slot.getType() == SlotType.HEART_RATE) {
					heartSlotStart = (SlotHeart) slot;
				}
			}
		}
		return heartSlotStart;
	}

	/**
	 * Same lazy lookup as heartSlotStart, driven by the end heart-rate id.
	 */
	public SlotHeart heartSlotEnd() {
		if (heartSlotEnd == null || !heartSlotEnd.ok()) {
			if (heartRateEnd != 0) {
				final ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
				final Slot slot = asi.slotStore().getSlotById(heartRateEnd);
				if (slot != null && slot.getType() == SlotType.HEART_RATE) {
					heartSlotEnd = (SlotHeart) slot;
				}
			}
		}
		return heartSlotEnd;
	}

	/**
	 * Returns the cache without querying the slot store, so it may be null even when a heart-rate
	 * id exists.
	 */
	public SlotHeart heartSlotStartNoQuery() {
		return heartSlotStart;
	}

	public SlotHeart heartSlotEndNoQuery() {
		return heartSlotEnd;
	}

	public SlotHeart heartSlot(final boolean start) {
		return (start ? heartSlotStart() : heartSlotEnd());
	}

	/**
	 * Changes only the cached object; the persisted _heartRateStart and _heartRateEnd ids change
	 * only through setHeartRateStartId and setHeartRateEndId.
	 */
	public void setHeartSlot(final SlotHeart slot, final boolean start) {
		if (start) {
			heartSlotStart = slot;
		} else {
			heartSlotEnd = slot;
		}
	}

	public byte[] getUserData() {
		return userData;
	}

	public void setUserData(final byte[] ud) {
		userData = ud;
	}

	void setAutoNameNumber(final int n) {
		this.autoName = n;
	}

	public SlotCursor slots() {
		final ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
		return slots(asi);
	}

	/**
	 * Filters on this recording's dbid alone, with no generator, time or flag filter, so an
	 * unsaved recording with id 0 queries recording 0.
	 */
	SlotCursor slots(ActivityStoreInternal asi) {
		return asi.slotStore().getSlots(null, // generator
				0, // start time
				0, // end time
				false, // ignore end
				false, // heart rate
				0, // slot flags on, not used if not heart rate
				0, // slot flags off, not used if not heart rate
				this.dbid() // recording
				);
	}

	public long dbid() {
		return id;
	}

	/**
	 * Reads just the type code of the current row without building a Recording.
	 */
	public static RecordingType typeAtRow(Cursor cursor) {
		final RecordingType type = RecordingType.fromValue(cursor.getInt(cursor.getColumnIndex("eType_R")));
		return type;
	}

	/**
	 * Only in-progress, paused and auto-paused recordings change; unlike close, the times and
	 * duration are left alone.
	 */
	public void forceCloseSelf() {
		if (inProgress()) {
			if (name != null && name.equals("In Progress")) {
				name = "";
			}
			setState(RecordingState.FINISHED);
		}
	}
	public abstract boolean snapshot();
	abstract boolean dbReleaseRecordingSlots(ActivityDatabase db);

	/**
	 * Unlike the constructors, sets deleteState to UNDEFINED rather than NOT_DELETED.
	 */
	public void clear() {
		id = 0;
		generatorId = 0;
		locationId = 0;
		blobId = 0;
		heartRateStart = 0;
		heartRateEnd = 0;
		recordingType = RecordingType.UNDEFINED;
		recordingState = RecordingState.UNDEFINED;

		uniqueRecId = 0;
		timestampStart = 0;
		gmtOffsetStart = 0;
		bandLocalTimestampStart = 0;
		timestampEnd = 0;
		gmtOffsetEnd = 0;
		bandLocalTimestampEnd = 0;
		duration = 0;
		location = null;
		deleteState = DeleteState.UNDEFINED;
		name = null;
		redundantForTime = false;
		heartSlotStart = null;
		heartSlotEnd = null;
		autoName = 0;
		userData = null;
		flags = 0;
	}

	/**
	 * The end becomes one second past the later of epochTime and the last slot's timestamp:
	 * epochTime 2000, last slot 2050, start 1000 and offset 3600 give end 2051, band-local end
	 * 5651 and duration 1051. Returns false if the start lies after that end.
	 */
	boolean close(final ActivityStoreInternal asi, long epochTime, final int gmtOffset) {
		if (!ok()) {
			throw new AssertionError();
		}

		SlotCursor cursor = this.slots();
		// A null or empty slot cursor leaves epochTime as passed.
		if( cursor != null && cursor.moveToLast() ) {
			final Slot slotLast = cursor.slot();
			long slotEndTime = slotLast.getTimestamp();
			epochTime = Math.max(epochTime, slotEndTime);
		}
		
		
		// end one second past the given time or the last slot, whichever is later
		timestampEnd = epochTime + 1;
		gmtOffsetEnd = gmtOffset;
		bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;

		boolean closed;

		if (timestampStart > timestampEnd) {
			// start after end: not closed
			Log.e(kMe, "!!! RECORDING START TIME BEFORE RECORDING END !!! TRASHING. (" + bandLocalTimestampStart
					+ " > " + bandLocalTimestampEnd + ")");
			// The end fields are already overwritten here, but the state stays unchanged and
			// duration is not recomputed.
			closed = false;
		} else {
			duration = (int) (timestampEnd - timestampStart);

			// The placeholder name "In Progress" is blanked so a finished recording does not keep
			// it.
			if (name != null && name.equals("In Progress")) {
				name = "";
			}
			this.setState(RecordingState.FINISHED);
			closed = true;
		}
		return closed;
	}

	public Generator getGenerator() {
		return getGenerator(ActivityStoreInternal.getInstance());
	}

	public Generator getGenerator(final ActivityStoreInternal asi) {
		final Generator gen = asi.genStore().getGeneratorById(getGeneratorId());
		return gen;
	}

	abstract String getDerivedTableName();

	abstract ContentValues getDerivedContentValues();

	/**
	 * Three states count as in progress; forceCloseSelf acts only on these.
	 */
	public boolean inProgress() {
		return recordingState == RecordingState.IN_PROGRESS || recordingState == RecordingState.PAUSED
				|| recordingState == RecordingState.AUTO_PAUSED;
	}

	public boolean getUserChangedTime() {
		return (flags & FLAG_USER_CHANGED_TIME) != 0;
	}

	public void setUserChangedTime() {
		flags |= FLAG_USER_CHANGED_TIME;
	}

	public boolean getUserCreated() {
		return (flags & FLAG_USER_CREATED) != 0;
	}

	void setUserCreated() {
		flags |= FLAG_USER_CREATED;
	}

	public boolean getManuallyCreated() {
		return (flags & FLAG_MANUALLY_CREATED) != 0;
	}

	public void setManuallyCreated() {
		flags |= FLAG_MANUALLY_CREATED;
	}
	
	/**
	 * True if any of the user-changed-time, user-created or manually-created bits is set; the
	 * hidden, auto-stopped and hide-from-server bits do not count.
	 */
	public boolean userTouched(){
		return (getUserCreated() || getUserChangedTime() || getManuallyCreated());
	}

	public boolean machineMade(){
		return !userTouched();
	}
	
	public boolean genAutoStopped() {
		return (flags & FLAG_GEN_AUTO_STOPPED) != 0;
	}

	void setGenAutoStopped() {
		flags |= FLAG_GEN_AUTO_STOPPED;
	}

	public boolean hidden() {
		return (flags & FLAG_HIDDEN) != 0;
	}

	public void setHidden() {
		flags |= FLAG_HIDDEN;
	}
	
	//1 if user has exercised the delete option from the UI
	public boolean hideFromServer() {
		return (flags & FLAG_HIDE_FROM_SERVER) != 0;
	}

	public void setHideFromServer() {
		flags |= FLAG_HIDE_FROM_SERVER;
	}
	
	/**
	 * Null until static_initializer runs.
	 */
	private static ArrayList<String> s_cols;
	private static HashMap<String, String> s_join;
	private static ArrayList<String> s_aggregates;

	public void setGeneratorId(final long genId) {
		this.generatorId = genId;
	}
	
	/**
	 * Recomputes band-local start and duration from the current end and start offset: end 1600,
	 * offset 3600 and new start 1200 give 4800 and 400.
	 */
	public void setTimestampStart(final long TimestampStart) {
		this.timestampStart = TimestampStart;
		this.bandLocalTimestampStart = timestampStart + gmtOffsetStart;
		this.duration = (int) (timestampEnd - timestampStart);
	}
		
	/**
	 * Only the band-local start is refreshed; the end offset and duration are untouched.
	 */
	public void setUtOffsetStart(final int utOffsetStart) {
		this.gmtOffsetStart = utOffsetStart;
		this.bandLocalTimestampStart = timestampStart + gmtOffsetStart;
	}
		
	public void setUniqueId(final long uniqId) {
		uniqueRecId = uniqId;
	}
	
	public void setLocation(final ActivityLocation location) {
		this.location = location;
	}
	
	String getBaseTableName() {
		return "TRecording";
	}
	
	ContentValues getBaseContentValues() {
		return getBaseContentValues(locationId, blobId, heartRateStart, heartRateEnd);
	}
	
	/**
	 * The override ids let a caller write foreign keys other than the stored fields without
	 * changing this object. An autoName of 0 is written as NULL. Keys are the plain TRecording
	 * column names, not the _R aliases.
	 */
	ContentValues getBaseContentValues(final long overrideLocationId, final long overrideBlobId, final long overrideHeartRateStartId, final long overrideHeartRateEndId) {
		ContentValues cv = new ContentValues();
		cv.put("_generatorId", generatorId);
		cv.put("_locationId", overrideLocationId);
		cv.put("_blobId", overrideBlobId);
		cv.put("_heartRateStart", overrideHeartRateStartId);
		cv.put("_heartRateEnd", overrideHeartRateEndId);

		if (autoName == 0) {
			cv.putNull("nAutoName");
		} else {
			cv.put("nAutoName", autoName);
		}

		cv.put("nUniqueRecId", uniqueRecId);
		cv.put("tTimeStart", timestampStart);
		cv.put("nOffsetFromGmtSecsStart", gmtOffsetStart);
		cv.put("tTimeBLTStart", bandLocalTimestampStart);
		cv.put("tTimeEnd", timestampEnd);
		cv.put("nOffsetFromGmtSecsEnd", gmtOffsetEnd);
		cv.put("tTimeBLTEnd", bandLocalTimestampEnd);
		cv.put("nDurationS", duration);
		cv.put("eType", recordingType.value());
		cv.put("eState", recordingState.value());
		cv.put("eDeleteState", deleteState.value());
		cv.put("szRecordingName", name);
		cv.put("bRedundantForTime", (redundantForTime ? 1 : 0));
		cv.put("nFlags", flags);
		return cv;
	}
	
	/**
	 * With getBaseWhereArgs, matches this recording's TRecording row by id.
	 */
	String getBaseWhereString() {
		return "_id=?";
	}
	
	String[] getBaseWhereArgs() {
		return new String[] { String.valueOf(id) };
	}
	
	/**
	 * Adds the owning TRecording id to the subclass's values, so the derived row can point at a
	 * base row whose id differs from the one stored here.
	 */
	final ContentValues getDerivedContentValues(final long overrideRecordingId) {
		ContentValues cv = getDerivedContentValues();
		cv.put("_recordingId", overrideRecordingId);
		return cv;
	}
	
	String getDerivedWhereString() {
		return "_recordingId=?";
	}
	
	/**
	 * Links the derived row through _recordingId, which must equal this recording's TRecording id.
	 */
	String[] getDerivedWhereArgs() {
		return new String[] { String.valueOf(dbid()) };
	}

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
	 * Reads the count, earliest start, latest end and longest duration through the s_aggregates
	 * aliases. If the count is nonzero, it reuses query twice, replacing its columns and suffix,
	 * to fetch the start offset of the earliest-starting recording and the end offset of the
	 * latest-ending one. Callers' query objects are left with the second settings. A count of zero
	 * leaves both offsets untouched.
	 */
	static void collect_totals(Cursor cursor, final RecordingTotals outTotals, RecordingQuery query) {
		if (outTotals == null) {
			throw new AssertionError();
		}

		outTotals.count = cursor.getLong(cursor.getColumnIndex("count_R"));
		outTotals.firstTimeStart = cursor.getLong(cursor.getColumnIndex("tmin_R"));
		outTotals.lastTimeEnd = cursor.getLong(cursor.getColumnIndex("tmax_R"));
		outTotals.longestDurationSecs = cursor.getLong(cursor.getColumnIndex("tdur_R"));

		if( outTotals.count != 0 ) {
			final ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
			ArrayList<String> cols = new ArrayList<String>();
			String sql;
			cols.add("TRecording.nOffsetFromGmtSecsStart");
			query.setColumns(cols);
			query.setSuffixStr("ORDER BY TRecording.tTimeStart ASC LIMIT 1");
			sql = query.sql(false);
			
			outTotals.firstGmtOffset = asi.db().intForQuery(sql);
	
			cols.clear();
			cols.add("TRecording.nOffsetFromGmtSecsEnd");
			query.setColumns(cols);
			query.setSuffixStr("ORDER BY TRecording.tTimeEnd DESC LIMIT 1");
			sql = query.sql(false);
			outTotals.lastGmtOffset = asi.db().intForQuery(sql);
		}
	}

	/**
	 * Every TRecording, TLocation and TBlob column gets an _R alias matching the names the cursor
	 * constructor reads. s_join maps each joined table to its join condition, and the aggregates
	 * name the aliases rather than the table columns.
	 */
	static void static_initializer() {
		s_cols = new ArrayList<String>();
		s_join = new HashMap<String, String>();
		s_aggregates = new ArrayList<String>();

		// TRecording columns
		s_cols.add("TRecording._id AS _id_R");
		s_cols.add("TRecording._generatorId AS _generatorId_R");
		s_cols.add("TRecording._locationId AS _locationId_R");
		s_cols.add("TRecording._blobId AS _blobId_R");
		s_cols.add("TRecording._heartRateStart AS _heartRateStart_R");
		s_cols.add("TRecording._heartRateEnd AS _heartRateEnd_R");
		s_cols.add("TRecording.nUniqueRecId AS nUnqiueRecId_R");
		s_cols.add("TRecording.tTimeStart AS tTimeStart_R");
		s_cols.add("TRecording.nOffsetFromGmtSecsStart AS nOffsetFromGmtSecsStart_R");
		s_cols.add("TRecording.tTimeBLTStart AS tTimeBltStart_R");
		s_cols.add("TRecording.tTimeEnd AS tTimeEnd_R");
		s_cols.add("TRecording.nOffsetFromGmtSecsEnd AS nOffsetFromGmtSecsEnd_R");
		s_cols.add("TRecording.tTimeBLTEnd AS tTimeBltEnd_R");
		s_cols.add("TRecording.nDurationS AS nDuration_R");
		s_cols.add("TRecording.eType AS eType_R");
		s_cols.add("TRecording.eState AS eState_R");
		s_cols.add("TRecording.eDeleteState AS eDeleteState_R");
		s_cols.add("TRecording.szRecordingName AS szRecordingName_R");
		s_cols.add("TRecording.bRedundantForTime AS bRedundantForTime_R");
		s_cols.add("TRecording.nAutoName AS nAutoName_R");
		s_cols.add("TRecording.nFlags AS nFlags_R");

		// TLocation columns
		s_cols.add("TLocation.nLat AS nLat_R");
		s_cols.add("TLocation.nLon AS nLon_R");
		s_cols.add("TLocation.nAlt AS nAlt_R");
		s_cols.add("TLocation.tTimestamp AS tLoc_R");

		// TBlob columns
		s_cols.add("TBlob.blob AS blob_R");
		
		s_join.put("TLocation", "TRecording._locationId=TLocation._id");
		s_join.put("TBlob", "TRecording._blobId=TBlob._id");
		
		// aggregate functions when getting activity totals
		s_aggregates.add("count(_id_R) as count_R");
		s_aggregates.add("min(tTimeStart_R) as tmin_R");
		s_aggregates.add("max(tTimeEnd_R) as tmax_R");
		s_aggregates.add("max(nDuration_R) as tdur_R");
	}

	void setHeartRateStartId(final long heartStartId) {
		this.heartRateStart = heartStartId;
	}
	
	void setHeartRateEndId(final long heartEndId) {
		this.heartRateEnd = heartEndId;
	}
	
	void setBlobId(final long blobId) {
		this.blobId = blobId;
	}
	
	void setLocationId(final long locId) {
		locationId = locId;
	}
	
	/**
	 * Copies every field, including id and the cached heart slots. References such as location and
	 * userData end up shared between both objects.
	 */
	void assign(final Recording rhs) {
		id = rhs.id;
		generatorId = rhs.generatorId;
		locationId = rhs.locationId;
		blobId = rhs.blobId;
		heartRateStart = rhs.heartRateStart;
		heartRateEnd = rhs.heartRateEnd;
		recordingType = rhs.recordingType;
		recordingState = rhs.recordingState;
		uniqueRecId = rhs.uniqueRecId;
		timestampStart = rhs.timestampStart;
		gmtOffsetStart = rhs.gmtOffsetStart;
		bandLocalTimestampStart = rhs.bandLocalTimestampStart;
		timestampEnd = rhs.timestampEnd;
		gmtOffsetEnd = rhs.gmtOffsetEnd;
		bandLocalTimestampEnd = rhs.bandLocalTimestampEnd;
		duration = rhs.duration;
		location = rhs.location;
		deleteState = rhs.deleteState;
		name = rhs.name;
		redundantForTime = rhs.redundantForTime;
		heartSlotStart = rhs.heartSlotStart;
		heartSlotEnd = rhs.heartSlotEnd;
		autoName = rhs.autoName;
		userData = rhs.userData;
		flags = rhs.flags;
	}
}
