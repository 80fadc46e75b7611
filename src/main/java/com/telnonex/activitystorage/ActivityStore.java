package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * Store for activity data. Exposes functions for updating and maintaining the activity database.
 *
 */
public abstract class ActivityStore {

	/**
	 * Schema version handed to the open helper.
	 */
	private static final int ACTIVITY_STORE_VERSION = 69;

	private static final String kMe = "ActivityStore";

	private boolean jsonExportEnabled = false;

	ActivityDatabase db;
	protected final ActivityOpenHelper opener;

	// lower level stores
	private SlotStore 		slotStore;
	private RecordingStore	recordingStore;
	private GenStore		genStore;
	private UserStore		userStore;
	
	/**
	 * Private so callers outside go through the no-argument overload and always get the configured
	 * store name.
	 */
	private static ActivityStore getNewActivityStore(String dbNameSpecial) {
		return ActivityStoreInternal.getInstance(dbNameSpecial);
	}
	
	public static ActivityStore getNewActivityStore() {
		return getNewActivityStore(StoreConfig.ACTIVITY_STORE_NAME);
	}
	
	/**
	 * Is ActivityStore db open?
	 */
	public boolean isOpen() {
		return db.isOpen();
	}
	
	/**
	 * utility function to wipe out all activity store data and
	 * start from scratch.
	 * 
	 */
	public boolean reset() {
		// Stays true only if the old database file was deleted; the stores are rebuilt either way,
		// so a false return can still leave a usable, possibly non-empty database.
		boolean ret = true;
		
		// release all the cached query statements to enable closing the database
		closeAllCompiledStatements();

		// drop the database and open a new one
		db.close();
		// Path is read after close(); the file is deleted while no connection holds it.
		String dbName = db.getPath();
		File f = new File(dbName);
		try {
			if (!f.delete())
				ret = false;
		} catch (Exception e) {
			ret = false;
		}
		
		// clear out the query caches
		DailyNightlyCache.dailyCache.clear();
		DailyNightlyCache.nightlyCache.clear();

		// re-initialize
		db = opener.getDatabase();
		// Every sub-store caches the old database handle, so all four must be rebuilt against the
		// new one. RecordingStore depends on slotStore, so slotStore is built first.
		slotStore = new SlotStore(db);
		recordingStore = new RecordingStore(db, slotStore);
		genStore = new GenStore(db);
		userStore = new UserStore(db);
		
		return ret;
	}
	
	/**
	 * Get the time of the last sync
	 * @return the last sync time stored in TAdmin
	 */
	public long lastSyncTime(int[] outGmtOffset) {
		Log.d(kMe, "lastSyncTime");
		// intForQuery returns an int, so the stored time is widened to long only on return.
		int ret = db.intForQuery("SELECT tLastSyncTime FROM TAdmin");
		if (outGmtOffset != null) {
			// The same last-sync offset column is used here and in lastSyncTimeStart.
			outGmtOffset[0] = db.intForQuery("SELECT nOffsetFromGmtSecsLastSync FROM TAdmin");
		}
		Log.d(kMe, "lastSyncTime: returning time = " + ret);
		return ret;
	}
	
	/**
	 * Get the starting time of the last sync attempted
	 * @return the start time of the most recent sync attempted
	 */
	public long lastSyncTimeStart(int[] outGmtOffset) {
		Log.d(kMe, "lastSyncTimeStart");
		int ret = db.intForQuery("SELECT tLastSyncTimeStart FROM TAdmin");
		if (outGmtOffset != null) {
			outGmtOffset[0] = db.intForQuery("SELECT nOffsetFromGmtSecsLastSync FROM TAdmin");
		}
		Log.d(kMe, "lastSyncTimeStart: returning time = " + ret);
		return ret;
	}
	
	/**
	 * Get the time of the last successful sync
	 * @return the time of the most recent successful sync
	 */
	public long lastSuccessfulSyncTime() {
		return db.intForQuery("SELECT tLastSuccessfulSyncTime FROM TAdmin");
	}

	
	/**
	 * Enable or disable JSON backups of all modified items. True indicates backups are enabled.
	 */
	public boolean enableJsonExport(boolean enabled) {
		jsonExportEnabled = enabled;
		return true;
	}
	
	/**
	 * True if JSON backups are enabled.
	 */
	public boolean jsonExportEnabled() {
		return jsonExportEnabled;
	}
	
	
	/**
	 * Enable or disable automatic naming of new generators.
	 */
	public boolean autoNameNewGenerators(boolean enable) {		
		return autoNameNewGenerators(enable, null);
	}
	
	
	/**
	 * Enable or disable automatic naming of new generators.
	 * 
	 * @param enable true to enable autonaming
	 * @param namingTemplate format used for new generator names; ignored when null
	 */
	public boolean autoNameNewGenerators(boolean enable, String namingTemplate) {
		boolean ret = false;
		// Returns false without writing anything when there is no default user.
		User u = userStore.defaultUser();
		if (u != null) {
			u.setDefaultGenNameEnabled(enable);
			if (enable && (namingTemplate != null)) {
				u.setDefaultGenNameFormat(namingTemplate);
			}
			// Success means the upsert reported a positive row id.
			ret = (userStore.upsertUser(u) > 0);
		}
		return ret;
	}
	
	/**
	 * Whether or not automatic naming of new generator is enabled
	 * 
	 * @return true if we assign a name to a newly registered generator
	 */
	public boolean isAutoNameNewGeneratorsEnabled() {
		User u = userStore.defaultUser();
		// Unlike the setter, this does not check for a missing default user.
		return u.defaultGenNameEnabled();
	}
		
	
	/**
	 * set threshold for sleep stopping detection
	 * 
	 * @param sleepStopStepThreshold means less than this number of steps is stopped
	 * 
	 * @return true if it worked
	 */
	public boolean setSleepStopStepThreshold(int sleepStopStepThreshold) {
		boolean ret = false;
		User u = userStore.defaultUser();
		if (u != null) {
			u.setSleepStopStepThreshold(sleepStopStepThreshold);
			ret = (userStore.upsertUser(u) > 0);
		}
		return ret;
	}
	
	/**
	 * Returns the threshold number of steps fewer than which is presumed stopped, i.e. not moving.
	 * 
	 * @return the threshold
	 */
	public int sleepStopStepThreshold() {
		User u = userStore.defaultUser();
		// No null check on the default user here, unlike setSleepStopStepThreshold.
		return u.sleepStopStepThreshold();
	}
	
	/**
	 *
	 * @return the total amount of distance covered in all stopwatch recordings, in meters
	 */
	public double getTotalDistanceMetersOfAllStopwatchRecordings() {
		// TOTAL yields 0.0 rather than NULL when no finished timed recording matches.
		return getTotalHelper("TOTAL(TRecordingTimed.nDistanceM)");
	}

	/**
	 *
	 * @return the largest amount of distance covered in any stopwatch recording, in meters
	 */
	public double getFarthestDistanceMetersOfAllStopwatchRecordings() {
		// MAX over no rows gives NULL; what doubleForQuery returns then is left to it.
		return getTotalHelper("MAX(TRecordingTimed.nDistanceM)");
	}
	
	public double getTotalStepsInWorkouts() {
		return getTotalHelper("TOTAL(TRecordingTimed.nSteps)");
	}
	
	public double getTotalTimeSecsInWorkouts() {
		return getTotalHelper("TOTAL(TRecordingTimed.nDurationS)");
	}

	
	/**
	 * Enable or disable automatic naming of new workout recordings.
	 */
	public boolean autoNameNewWorkoutRecordings(boolean enable) {		
		return autoNameNewWorkoutRecordings(enable, null);
	}
	
	
	/**
	 * Enable or disable automatic naming of new workout recordings.
	 * 
	 * @param enable true to enable autonaming
	 * @param namingTemplate format used for new recording names; ignored when null
	 */
	public boolean autoNameNewWorkoutRecordings(boolean enable, String namingTemplate) {
		boolean ret = false;
		User u = userStore.defaultUser();
		if (u != null) {
			u.setDefaultRecordingNameEnabled(enable);
			if (enable && (namingTemplate != null)) {
				u.setDefaultRecordingNameFormat(namingTemplate);
			}
			ret = (userStore.upsertUser(u) > 0);
		}
		return ret;
	}
	
	/**
	 * Whether or not automatic naming of new recording is enabled
	 * 
	 * @return true if we assign a name to a newly started workout recording
	 */
	public boolean isAutoNameNewWorkoutRecordingsEnabled() {
		User u = userStore.defaultUser();
		return u.defaultRecordingNameEnabled();
	}
	
	public BatteryInfo[] getBatteryInfo(long generatorId, long start, long end) {
		final String where = "_generatorId=? AND tTimestamp BETWEEN ? AND ?";
		Cursor c = db.query("TBattery", PrivateConstants.BATTERY_TABLE_COLUMNS, where, new String[]{String.valueOf(generatorId), 
				String.valueOf(start), String.valueOf(end)}, null, null, null);
		// Stays null only when the query returned no cursor; an empty result gives a zero-length
		// array.
		BatteryInfo[] info = null;
		if (c != null) {
			info = new BatteryInfo[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {	
				BatteryInfo curInfo = new BatteryInfo();
				// Column indexes are positions in BATTERY_TABLE_COLUMNS; index 0 is skipped, so
				// reordering that array changes what lands in each field.
				curInfo.generatorId = c.getLong(1);
				curInfo.timestamp = c.getInt(2);
				curInfo.percentCharge = c.getFloat(3);
				curInfo.voltage = c.getFloat(4);
				info[i++] = curInfo;
			}
			c.close();
		}
		return info;
	}

	public BatteryChargeRecord[] getChargeInfo(long generatorId, long start, long end) {
		ArrayList<MarkerType> types = new ArrayList<MarkerType>(2);
		types.add(MarkerType.USB_PLUGGED);
		types.add(MarkerType.USB_UNPLUGGED);
		// Both plug and unplug markers are fetched together, one record per marker, in the order
		// the slot store returns them.
		ArrayList<SlotMark> marks = slotStore().getMarkersOfTypeForPeriod(types, start, end, generatorId);
		BatteryChargeRecord[] ret = new BatteryChargeRecord[marks.size()];
		int i =0;
		for (SlotMark m : marks) {
			BatteryChargeRecord r = new BatteryChargeRecord();
			r.date = m.getTimestamp();
			// Any marker other than USB_PLUGGED counts as unplugged.
			r.isCharging = m.markerType() == MarkerType.USB_PLUGGED;
			ret[i++] = r;
		}
		return ret;
	}
	
	public StatRecord[] getStatRecords(long generatorId, long start, long end) {
		String[] resultColumns = new String[] {
				"_generatorId AS _genId",
				"tTimestamp AS ts",
				"nSecondsActive AS active",
				"nSecondsRest AS rest",
				"nSecondsIdle AS idle",
		};
		
		String whereClause = "";
		int i = 0;
		String[] args;
		// A generator id of 0 means all generators; the args array is sized so the placeholders
		// line up, e.g. 3 args with a generator, 2 without.
		if (generatorId != 0) {
			whereClause += "_generatorId=? AND ";
			args = new String[3];
			args[i++] = String.valueOf(generatorId);
		}
		else {
			args = new String[2];
		}
		whereClause += "tTimestamp BETWEEN ? AND ? ";
		args[i++] = String.valueOf(start);
		args[i++] = String.valueOf(end);
		// No ordering is requested here, unlike getDeviceHardwareStats.
		Cursor c = db.query("TStatRec", resultColumns, whereClause, args);
		StatRecord[] recs = new StatRecord[c.getCount()];
		i = 0;
		while (c.moveToNext()) {
			StatRecord rec = new StatRecord();
			rec.generatorId = c.getLong(0);
			rec.timestamp = c.getLong(1);
			rec.secondsActive = c.getInt(2);
			rec.secondsRest = c.getInt(3);
			rec.secondsIdle = c.getInt(4);
			recs[i++] = rec;
		}
		c.close();
		return recs;
	}
	
	public DeviceHardwareStats[] getDeviceHardwareStats(long generatorId, long start, long end) {
		String[] resultColumns = new String[] {
				"_generatorId AS _genId",
				"tTimestamp AS ts",
				"nGmtOffset AS gmt",
				"nVibratorOnSecs AS vib",
				"nLedOnSecs AS led",
		};
		
		String whereClause = "";
		int i = 0;
		String[] args;
		if (generatorId != 0) {
			whereClause += "_generatorId=? AND ";
			args = new String[3];
			args[i++] = String.valueOf(generatorId);
		}
		else {
			args = new String[2];
		}
		whereClause += "tTimestamp BETWEEN ? AND ? ";
		args[i++] = String.valueOf(start);
		args[i++] = String.valueOf(end);
		String orderBy = "tTimestamp ASC";
		// Ordered by timestamp so the returned array is chronological.
		Cursor c = db.query("THardwareStats", resultColumns, whereClause, args, null, null, orderBy);
		DeviceHardwareStats[] recs = new DeviceHardwareStats[c.getCount()];
		i = 0;
		while (c.moveToNext()) {
			DeviceHardwareStats rec = new DeviceHardwareStats();
			rec.generatorId = c.getLong(0);
			rec.timestamp = c.getLong(1);
			rec.gmtOffset = c.getInt(2);
			rec.vibratorOnSecs = c.getInt(3);
			rec.ledOnSecs = c.getInt(4);
			recs[i++] = rec;
		}
		c.close();
		return recs;
	}
	
	/**
	 * 
	 * @return a store for interacting with Slot logs
	 * 
	 */
	public SlotStore slotStore(){
		return slotStore;
	}
	
	/**
	 * 
	 * @return a store for interacting with recordings
	 * 
	 */
	public RecordingStore recordingStore(){
		return recordingStore;
	}
	
	/**
	 * 
	 * @return a store for managing hw generators
	 * 
	 */
	public GenStore genStore(){
		return genStore;
	}
	
	/**
	 * 
	 * @return a store for managing user configurations
	 * 
	 */
	public UserStore userStore(){
		return userStore;
	}
	
	
	/**
	 * Begins a transaction on the underlying database.
	 * <p>
	 * Caller is responsible for stepping through the trans with
	 * setTransactionSuccessful and endTransaction.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}
	
	
	public void endTransaction() {
		db.endTransaction();
	}
	
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}
	
	public int getVersion() {
		return db.getVersion();
	}
	
	/**
	 * Compiled statements are closed before the database, the helper after it, and the singleton
	 * is released last so the next getNewActivityStore opens a fresh instance.
	 */
	public void close() {
		Log.d(kMe, "close()");
		closeAllCompiledStatements();
		db.close();
		opener.close();
		ActivityStoreInternal.releaseSingleton();
	}
	
	ActivityStore(String dbNameSpecial) {
		opener = new ActivityOpenHelper(dbNameSpecial, ACTIVITY_STORE_VERSION);
		db = opener.getDatabase();
		// ANALYZE refreshes SQLite's planner statistics on every open.
		db.execSQL("ANALYZE");
		// RecordingStore takes slotStore, so slotStore must be created first.
		slotStore 		= new SlotStore(db);
		recordingStore 	= new RecordingStore(db, slotStore);
		genStore 		= new GenStore(db);
		userStore		= new UserStore(db);
	}
	
	/**
	 * Re-syncs the slots of all finished sleep and nap recordings when the open helper asks for it.
	 */
	void postInitFixup() {
		if (opener.needsSleepRecordingFixup()) {
			// All fixups run in one transaction; it is committed only if every upsert succeeded,
			// otherwise all are rolled back.
			db.beginTransaction();

			ArrayList<RecordingType> tl = new ArrayList<RecordingType>(2);
			tl.add(RecordingType.SLEEP);
			tl.add(RecordingType.NAP);
			final ArrayList<RecordingState> sl = new ArrayList<RecordingState>(1);
			sl.add(RecordingState.FINISHED);
			final RecordingFetchFlags flags = new RecordingFetchFlags(0);
			// Fetches finished sleep and nap recordings with an upper limit of Integer.MAX_VALUE.
			RecordingCursor cursor = recordingStore.getRecordings(tl, 0, 0, Integer.MAX_VALUE, 0, false, false, flags, sl);
			boolean success = (cursor!=null);
			// The loop stops at the first failed upsert, leaving success false so the transaction
			// rolls back.
			while (success && cursor.moveToNext()) {
				// The cast assumes every SLEEP or NAP recording is a RecordingSleep.
				RecordingSleep rs = (RecordingSleep)cursor.recording();
				rs.syncSlotsToRecording();
				long rid = recordingStore.upsertRecording(rs);
				if (rid > 0) {
					success = true;
				} else {
					success = false;
				}
			}


			if (success) db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	protected abstract void closeAllCompiledStatements();

	protected abstract void closeCompiledSyncStatements();
	
	////// JSON //////
	
	/**
	 * Stores a JSON document in TExportable, creating / updating existing
	 * document as necessary.
	 */
	boolean upsertExportable(DUType duType, long id, String idEx, String json) {
		// CONFLICT_REPLACE deletes the conflicting row and inserts a new one, so columns not set
		// here take their defaults again.
		final ContentValues cv = new ContentValues();
		
		cv.put("eItemType", duType.value());
		cv.put("itemId", id);
		cv.put("itemIdEx", idEx);	
		cv.put("szJson", json);

		// repeated saving of the same value overwrites as necessary
		return db.insertWithOnConflict("TExportable", null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
	}
	
	DUCursor getExportables(DUType... duTypes) {
		StringBuilder where = new StringBuilder();
		where.append("eItemType IN (");
		String sep = "";
		for (DUType type : duTypes) {
			where.append(sep).append(String.valueOf(type.value()));
			sep = ",";
		}
		where.append(")");
		
		return new DUCursor(db.query("TExportable", 
				new String[]{
				"eItemType",
				"itemId",
				"itemIdEx",
				"tTimestamp",
				"szJson" }, 
				where.toString(), null, null, null, null));
	}
	
	DUCursor getItemExportables(DUType duType, String id) {
		return new DUCursor(db.query("TExportable", 
				new String[]{
				"eItemType",
				"itemId",
				"itemIdEx",
				"tTimestamp",
				"szJson" }, 
				"eItemType=? AND itemIdEx=?", 
				new String[]{String.valueOf(duType.value()), id}, 
				null, null, null));
	}
	
	boolean deleteExportable(DU du) {
		boolean ret = 
				db.delete("TExportable", "eItemType = ? AND itemId = ?", 
						new String[]{String.valueOf(du.type.value()), String.valueOf(du.id)}) > 0;
		return ret;
	}
	
	int exportDataCount() {
		int ret = 0;
		final Cursor c = db.rawQuery("SELECT COUNT(*) FROM TExportable", null);
		try {
			// An empty result leaves the count at 0.
			if (c.moveToFirst()) {

				ret = c.getInt(0);
			}
		} finally {
			c.close();
		}
		return ret;
	}
	
	void resetExportables() {
		db.beginTransaction();
		try {

			// INSERT OR IGNORE keeps rows already present, so rerunning this only adds missing
			// items. Redundant slots are skipped, and the join drops slots whose generator row is
			// gone.
			db.execSQL("INSERT OR IGNORE INTO TExportable (eItemType,itemId) " +
					"SELECT " + DUType.SlotMon.value() + ",TSlot._id FROM TSlot" + 
					" JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType=" + 
					SlotType.MONITOR.value() + " AND bRedundantForTime=0");
			db.execSQL("INSERT OR IGNORE INTO TExportable (eItemType,itemId) " +
					"SELECT " + DUType.SlotUserHeart.value() + ",TSlot._id FROM TSlot" + 
					" JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType=" + 
					SlotType.HEART_RATE.value() + " AND bRedundantForTime=0");
			db.execSQL("INSERT OR IGNORE INTO TExportable (eItemType,itemId) " +
					"SELECT " + DUType.SlotUserWeight.value() + ",TSlot._id FROM TSlot" + 
					" JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType=" + 
					SlotType.WEIGHT.value() + " AND bRedundantForTime=0");
			db.execSQL("INSERT OR IGNORE INTO TExportable (eItemType,itemId) " +
					"SELECT " + DUType.SlotRespiration.value() + ",TSlot._id FROM TSlot" + 
					" JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType=" + 
					SlotType.RESPIRATION.value() + " AND bRedundantForTime=0");
			db.execSQL("INSERT OR IGNORE INTO TExportable (eItemType,itemId) " +
					"SELECT " + DUType.SlotRMR.value() + ",TSlot._id FROM TSlot" + 
					" JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType=" + 
					SlotType.RMR.value() + " AND bRedundantForTime=0");
			// Every user's configuration is queued for export.
			db.execSQL("INSERT OR IGNORE INTO TExportable (eItemType,itemId) " +
					"SELECT " + DUType.UserConfig.value() + ",_id FROM TUser");
			
			RecordingCursor c = recordingStore.getRecordings(null, 0, 0);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						Recording r = c.recording();
						// Recordings that fail ok() are not queued.
						if (r.ok()) {
							DUExport.noteModifiedRecording(r, false);
						}
					}
				} finally {
					c.close();
				}
			}
			
			// Reached only if no statement threw; otherwise endTransaction rolls back every insert
			// above.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	//private methods:
	
	private double getTotalHelper(String column) {
		int type = RecordingType.TIMED.value();
		int state = RecordingState.FINISHED.value();
		// Only finished, undeleted, non-redundant timed recordings count; the column expression is
		// placed directly into the SQL.
		double ret = db.doubleForQuery("SELECT " + column + " FROM TRecordingTimed JOIN TRecording ON TRecordingTimed._recordingId=TRecording._id WHERE TRecording.eType="
				+ type + " AND TRecording.eDeleteState=0 AND TRecording.eState=" + state + " AND bRedundantForTime=0");
		return ret;
	}
	
}
