/*
 * Keeps the activity store consistent when writes touch several tables at once. It resolves
 * conflicting monitor and RMR slots and overlapping timed and sleep recordings, creates and
 * invalidates generators, finishes a sync, saves user settings, and creates or re-times user sleep
 * recordings. The work goes through the shared ActivityStoreInternal for stores, the database and
 * transactions; most multi-step methods commit only when every step succeeded. Where times or
 * settings overlap, one slot or recording stays non-redundant-for-time, chosen by generator
 * priority, and the others are flagged redundant. Setting changes are passed on by setting dirty
 * flags on every valid wired or BLE generator, and edited periods are cleared from the daily and
 * nightly caches.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telnonex.support.broadcaster.Broadcaster;
import com.telnonex.support.broadcaster.PortEvent;
import com.telnonex.types.FPError;
import com.telnonex.types.FPException;
import com.telnonex.types.RestoreTodayData;
import com.telnonex.types.band.NextDstChange;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.LocalDate;

public class DataAccessManager
{
	/**
	 * Log tag used by most log calls here.
	 */
	private static final String kMe = DataAccessManager.class.getSimpleName();

	/**
	 * Single source of the slot, recording, generator and user stores, the raw database and
	 * transactions; every begin/end pair in this class runs on it.
	 */
	private final ActivityStoreInternal asi;

	public DataAccessManager(ActivityStoreInternal asi)
	{
		this.asi = asi;
	}

	/**
	 * Finds the slot already stored for the incoming slot's minute and type, decides which of the
	 * two is redundant, and upserts the loser's flag before saving the incoming slot. Returns
	 * false if the lookup cursor is null or either write fails. Only MONITOR and RMR slots are
	 * accepted; any other type raises AssertionError. No transaction is begun here, so a failure
	 * between the two upserts can leave the candidate flagged without the incoming slot being
	 * stored.
	 */
	public boolean resolveAnyConflictAndSave(Slot slot)
	{
		// At most one non-redundant slot of this type should exist for the
		//	minute; compare priorities and mark the loser redundant.

		SlotStore ss = asi.slotStore();
		SlotType st = slot.getType();
		if (!((st == SlotType.MONITOR) || (st == SlotType.RMR)))
			throw new AssertionError();

		boolean bRet = true;
		ArrayList<SlotType> lrst = new ArrayList<SlotType>(1);
		lrst.add(st);

		long large_minute = slot.getTimestamp();
		// Rounds down to the start of the minute: a timestamp of 3725 gives prev_minute 3720 and
		// tail_minute 3780.
		long prev_minute = 60 * (large_minute/60);
		long tail_minute = prev_minute + 60;
		SlotCursor sc = ss.getSlots(lrst, prev_minute, tail_minute);
		if (sc == null)
			bRet = false;

		if (bRet)
		{
			if (!sc.moveToFirst())
			{
				// No slot exists for this minute yet; the incoming slot wins.
				slot.setRedundantForTime(false);
			}
			else
			{
				Slot candidate = sc.slot();
				if (!candidate.ok())
					throw new AssertionError();
				// Both user priorities are mapped through the same resolver so they can be
				// compared directly; a lower resolver value wins.
				int cpri = Generator.resolverPriorityFromUserPriority(
					candidate.getUserPriority());
				int ipri = Generator.resolverPriorityFromUserPriority(
					slot.getUserPriority());

				// The incoming slot wins ties and lower values: cpri 5 with ipri 3, or both 3,
				// mark the stored slot redundant. With ipri 0 the incoming slot always loses,
				// whatever the stored priority.
				if ((ipri != 0) && (cpri >= ipri))
				{
					candidate.setRedundantForTime(true);
					slot.setRedundantForTime(false);
					bRet = (ss.upsertSlot(candidate) > 0);
				}
				else
					slot.setRedundantForTime(true);

				// A second row is only logged; the extra rows keep their flags and are not
				// resolved here.
				if (sc.moveToNext())
					Log.e("DataAccessManager", "There should only be one "
					+ "non-redundant slot!  There are " + sc.getCount());
			}
			// Closed on both branches, before the final upsert, so no cursor stays open across the
			// write.
			sc.close();
		}

		// The incoming slot is stored whether it won or lost, carrying the redundancy flag set
		// above; this step is skipped if the lookup or the candidate's save failed.
		if (bRet)
			bRet = (ss.upsertSlot(slot) != 0);

		return bRet;
	}

	/**
	 * Server slots skip the priority comparison: every stored slot of the same type in that minute
	 * is flagged redundant, then the incoming slot is upserted. Non-MONITOR/RMR types raise
	 * AssertionError.
	 */
	public boolean resolveServerSlot(Slot slot)
	{
		// a monitor or RMR slot from the server always wins its minute.

		SlotType st = slot.getType();
		if (!((st == SlotType.MONITOR) || (st == SlotType.RMR)))
			throw new AssertionError();
		long large_minute = slot.getTimestamp();
		long prev_minute = 60 * (large_minute/60);
		// Subtracting one keeps the BETWEEN below to the minute's own 60 seconds, e.g. 3720 to
		// 3779, so the next minute's slot at 3780 is not touched.
		long tail_minute = prev_minute + 60;

		// make old redundant, add new non-redundant...
		asi.db().execSQL(
			"UPDATE TSlot SET bRedundantForTime=1"
			+ " WHERE eSlotType=" + st.value()
			+ " AND tTimestamp BETWEEN " + prev_minute
			+ " AND " + (tail_minute - 1));
		// The raw UPDATE and the upsert are separate statements; this method begins no transaction
		// around them.
		return (asi.slotStore().upsertSlot(slot) != 0);
	}

	/**
	 * Supplied by callers of setConfigForUser; called only when the stored profile differs, and a
	 * true result counts as a change that needs a sync.
	 */
	public interface RecalibrateCallback { boolean maybeRecalibrate(); }

	/**
	 * Re-chooses the single non-redundant monitor slot for every minute that has one in
	 * [hts.start, hts.end], using three temporary tables: the best priority per minute, all slots
	 * holding it, and the highest id among those. Winners are briefly flagged 2 so the blanket
	 * update can skip them, then set to 0. Always returns true; the results of the SQL steps are
	 * not checked.
	 */
	public boolean conflictResolveMonitorSlotTimeRange(TimePeriod hts)
	{
		asi.beginTransaction();
		ActivityDatabase db = asi.db();

		// Both constants feed the CASE expression: a generator with user priority 3 ranks as
		// 20003, while one with priority 0 or NULL ranks as 20001 + 20000 = 40001, so any stored
		// priority up to 20000 beats a missing one.
		final int MANUFACTURED_OFFSET_TO_MID_USER_PRIORITY_SO_AS_TO_ALWAYS_WIN = 20000;
		final int MAXIMUM_SENSIBLE_USER_PRIORITY_VALUE = 20000;

		// For each minute in range, find the best (lowest) priority among the
		//	non-redundant monitor slots; a generator without a user priority
		//	ranks last.  Among the slots with that priority, the one with
		//	the highest id wins the minute.

		db.execSQL(
			"CREATE TEMP TABLE TCandidate AS "
			+ "select tTimestamp-tTimestamp%60 as Minute,"
			+ "min("
			+ " case when TGenerator.nUserPriority "
			+ "then TGenerator.nUserPriority+" + MANUFACTURED_OFFSET_TO_MID_USER_PRIORITY_SO_AS_TO_ALWAYS_WIN
			+ " else " + (MAXIMUM_SENSIBLE_USER_PRIORITY_VALUE + 1) + "+" + MANUFACTURED_OFFSET_TO_MID_USER_PRIORITY_SO_AS_TO_ALWAYS_WIN
			+ " end"
			+ ") as Priority"
			+ " from TSlot join TGenerator on _generatorId=TGenerator._id"
			+ " where tTimestamp between " + hts.start
			+ " and " + hts.end + " and eSlotType=" + SlotType.MONITOR.value()
			+ " and bRedundantForTime=0 group by Minute");

		// Joins slots back to their minute's best priority; the CASE here must match the one in
		// TCandidate exactly, or no slot equals TCandidate.Priority and the minute has no winner.
		db.execSQL(
			"CREATE TEMP TABLE TFull AS "
			+ "select TSlot._id, TSlot.tTimestamp from TSlot join TGenerator"
			+ " on _generatorId=TGenerator._id join TCandidate"
			+ " on TCandidate.Minute="
			+ "TSlot.tTimestamp-TSlot.tTimestamp%60"
			+ " and eSlotType=" + SlotType.MONITOR.value()
			+ " and bRedundantForTime=0"
			+ " and case when TGenerator.nUserPriority "
			+ "then TGenerator.nUserPriority+" + MANUFACTURED_OFFSET_TO_MID_USER_PRIORITY_SO_AS_TO_ALWAYS_WIN
			+ " else " + (MAXIMUM_SENSIBLE_USER_PRIORITY_VALUE + 1) + "+" + MANUFACTURED_OFFSET_TO_MID_USER_PRIORITY_SO_AS_TO_ALWAYS_WIN
			+ " end == TCandidate.Priority");

		// Several slots can share the best priority in a minute; max(_id) picks one, so ties go to
		// the highest id.
		db.execSQL(
			"CREATE TEMP TABLE TWinner AS "
			+ "select max(TFull._id) as Best from TFull"
			+ " group by TFull.tTimestamp-TFull.tTimestamp%60");

		// Temporarily mark the winners with 2, then mark every other
		//	monitor slot in range redundant-for-time.

		db.execSQL(
			"UPDATE TSlot SET bRedundantForTime=2 "
			+ "WHERE TSlot._id IN (SELECT TWinner.Best FROM TWinner)");
		// Every monitor slot in range not flagged 2 becomes 1, including slots that were already
		// redundant; winners must already carry 2 or they would be flagged too.
		ContentValues values = new ContentValues();
		values.put("bRedundantForTime", "1");
		String[] whereArgs = new String[3];
		whereArgs[0] = String.valueOf(hts.start);
		whereArgs[1] = String.valueOf(hts.end);
		whereArgs[2] = String.valueOf(SlotType.MONITOR.value());
		db.update("TSlot",values,"tTimestamp BETWEEN ? AND ? AND "
			+ "bRedundantForTime<>2 AND eSlotType=?",whereArgs);

		// Mark winners as non-redundant.
		values.put("bRedundantForTime", "0");
		// The second update clears the temporary 2 back to 0; a slot left at 2 would count as
		// neither redundant nor non-redundant to readers testing for 0 or 1.
		whereArgs = new String[2];
		whereArgs[0] = String.valueOf(hts.start);
		whereArgs[1] = String.valueOf(hts.end);
		db.update("TSlot",values,"tTimestamp BETWEEN ? AND ? AND "
			+ "bRedundantForTime=2",whereArgs);

		// The temp tables must be dropped before the next call, since CREATE TABLE fails when a
		// table of the same name exists.
		db.execSQL("DROP TABLE TCandidate");
		db.execSQL("DROP TABLE TFull");
		db.execSQL("DROP TABLE TWinner");

		asi.setTransactionSuccessful();
		asi.endTransaction();
		return true;
	}

	/**
	 * Deletes the generator, then each of its in-progress, paused or auto-paused recordings, in
	 * one transaction; the first failed delete stops the loop and the whole transaction is rolled
	 * back. Returns the last delete's result.
	 */
	public boolean deleteGenerator(Generator gen)
	{
		GenStore gs = asi.genStore();
		RecordingStore rs = asi.recordingStore();
		long genId = gen.dbid();

		asi.beginTransaction();
		boolean ret = gs.deleteGenerator(gen);

		if (ret)
		{
			ArrayList<RecordingState> states = new ArrayList<RecordingState>(3);
			states.add(RecordingState.IN_PROGRESS);
			states.add(RecordingState.PAUSED);
			states.add(RecordingState.AUTO_PAUSED);

			// also delete the generator's open (unfinished) recordings
			RecordingCursor rc = rs.getRecordings(null, 0, 0,
				Integer.MAX_VALUE, 0, false, false,
				RecordingFetchFlags.DEFAULT_FETCH, states, genId);

			// A null cursor is not treated as an error: the generator deletion is still committed
			// with no recordings removed.
			if (rc != null)
			{
				while (ret && rc.moveToNext())
				{
					Recording recording = rc.recording();
					ret = rs.deleteRecording(recording);
				}
				rc.close();
			}
		}

		if (ret)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return ret;
	}

	/**
	 * Deletes each recording returned for fetch flags 32, with no transaction and without checking
	 * any delete's result; a null cursor means nothing is deleted.
	 */
	public void deleteHiddenRecordings() {
		RecordingStore rs = asi.recordingStore();
		
		RecordingFetchFlags flags = new RecordingFetchFlags(32);
		RecordingCursor rc = rs.getRecordings(null, 0, 0,
				Integer.MAX_VALUE, 0, false, false,
				flags);

		if (rc != null)
		{
			while (rc.moveToNext())
			{
				Recording recording = rc.recording();
				rs.deleteRecording(recording);
			}
			rc.close();
		}
	}
	
	/** Helper method to delete a generator's most recent finished recording.
	 *  @return true if the recording was deleted; false if the delete was unsuccessful or generator has no recordings
	 */
	public boolean deleteMostRecentRecordingForGenerator(long _genId) {
		
		boolean bRet = false;
		
		ArrayList<RecordingState> states = new ArrayList<RecordingState>(1);
		states.add(RecordingState.FINISHED);
		
		RecordingStore rs = asi.recordingStore();
		RecordingFetchFlags flags = new RecordingFetchFlags(0);
		// Asks for FINISHED recordings of this generator, limited by the trailing arguments to the
		// one returned first.
		final RecordingCursor cursor = rs.getRecordings(null, 0, 0, Integer.MAX_VALUE, 0, false, false, flags, states, _genId, 0, true, 1);
		
		Recording mostRecentRecording = cursor.first();
	
		// The cursor is closed before the delete, so the write runs with no cursor open.
		cursor.close();
		
		// Whether anything is deleted rests on ok() of the recording taken from the cursor; false
		// is returned when nothing was deleted.
		if (mostRecentRecording.ok()) {
			bRet = rs.deleteRecording(mostRecentRecording);
		}
			
		return bRet; 
	}
	
	
	/**
	 * Helper method to find an IN_PROGRESS, PAUSED or AUTO_PAUSED recording
	 * of the given type for a generator. There should only ever be one;
	 * finding a second trips an assertion error.
	 *
	 * @return Recording the in progress recording or null
	 */
	public Recording getCurrentRecording(RecordingType rt, long _genId){

		ArrayList<RecordingType> types = new ArrayList<RecordingType>(1);
		types.add(rt);

		ArrayList<RecordingState> states = new ArrayList<RecordingState>(3);
		states.add(RecordingState.IN_PROGRESS);
		states.add(RecordingState.PAUSED);
		states.add(RecordingState.AUTO_PAUSED);
			
		RecordingStore rs = asi.recordingStore();

		RecordingFetchFlags flags =
				RecordingFetchFlags.DEFAULT_FETCH;

		int nStart = 0;
		int nEnd = 0;

		final RecordingCursor cursor = rs.getRecordings(types, nStart, nEnd,
			Integer.MAX_VALUE, 0, false, false, flags, states, _genId);

		Recording pRet = null;

		// A null or empty cursor gives null; a second matching row raises AssertionError.
		if ((cursor != null) && cursor.moveToFirst())
		{
			pRet = cursor.recording();
			if (cursor.moveToNext())
				throw new AssertionError();
		}

		// Closed on the empty path as well as the found path.
		if (cursor != null)
			cursor.close();

		return pRet;
	}
	
	/**
	 * Clears the use-to-calibrate flag of the generator's recordings that
	 * are pending calibration.
	 * 
	 * @return true if method was successful false otherwise 
	 */
	public boolean clearCalPendingRecordings(long _genId) {
		
		boolean bRet = true;
		
		RecordingStore rs = asi.recordingStore();

		// The pending recordings are read before the transaction begins, and the cursor stays open
		// until after it ends.
		RecordingCursor rc = rs.calibrationPendingRecordings(_genId);

		asi.beginTransaction();
		
		// Stops at the first failed upsert; the transaction then ends without being marked
		// successful, so earlier cleared flags in this call are rolled back.
		while (bRet && rc.moveToNext()) {
			
			RecordingTimed recording = (RecordingTimed) rc.recording();
			
			recording.clearUseToCalibrate();
			
			if (rs.upsertRecording(recording) > 0) {
				
				bRet = true;
				
			} else {
				bRet = false;
				
			}
		}
		
		if (bRet) asi.setTransactionSuccessful();
	
		asi.endTransaction();

		// Closed only after the transaction ends, since the loop read from it while writing.
		rc.close();
		
		return bRet ;
		
	}
	/**
	 * Accepts a generator id and a unique recording id and deletes
	 * the recording <code>Recording</code> that matches.
	 * 
	 * @param dwUniqueId long unique recording id
	 * @return true if a matching recording was deleted, false if not
	 */
	public boolean deleteRecordingByGenAndUniqueId(
			long _genId, long dwUniqueId) {
		
		boolean ret = false;
		
		// The unique id is a long, so appending it straight into the extra WHERE clause yields a
		// plain number such as TRecording.nUniqueRecId=42.
		StringBuilder sb = new StringBuilder();
		sb.append("TRecording.nUniqueRecId=");
		sb.append(dwUniqueId);
		
		ArrayList<String> strings = new ArrayList<String>(1);
		strings.add(sb.toString());
		
		RecordingStore rs = asi.recordingStore();
		
		final RecordingCursor rc = 
				rs.getRecordings(null, 0L, 0L,
				Integer.MAX_VALUE, 0, false, false,
				new RecordingFetchFlags(0), null, _genId, 0L, false,
				0, strings);
		
		Recording rec;
		
		if (rc != null) {
			
			// Only the first matching row is deleted; any further match for the same generator and
			// id is left.
			if (rc.moveToFirst()) {
				
				rec = rc.recording();
				
				ret = rs.deleteRecording(rec);
			}
			rc.close();
		}
		return ret;
	}
	

	/**
	 * Marks the recording with DELETE_NOTE_PEND first so that state is what gets stored. A
	 * user-touched recording is deleted outright; otherwise it is upserted with the pending state
	 * and its slots are released, both inside one transaction that commits only if every write
	 * succeeded.
	 */
	public boolean userRequestsDeleteOfRecording(Recording recPtr)
	{
		boolean bOk = true;
		recPtr.setDeleteState(DeleteState.DELETE_NOTE_PEND);
		asi.beginTransaction();
		RecordingStore rs = asi.recordingStore();
		if (recPtr.userTouched())
			bOk = rs.deleteRecording(recPtr);
		else
			bOk = (rs.upsertRecording(recPtr) > 0)
				&& rs.releaseSlotsOfRecording(recPtr);
		if (bOk)
			asi.setTransactionSuccessful();
		asi.endTransaction();

		// The cache is cleared for the recording's span even when the save failed; timed
		// recordings use the daily cache, all others the nightly one.
		TimePeriod hts = new TimePeriod(recPtr.getTimestampStart(), recPtr.getTimestampEnd());
		if (recPtr instanceof RecordingTimed)
			DailyNightlyCache.dailyCache.clear(asi, hts);
		else
			DailyNightlyCache.nightlyCache.clear(asi, hts);
		return bOk;
	}

	public boolean saveRecording(Recording r)
	{
		// Short form: too-short recordings may be auto-deleted and the recording is exported.
		return saveRecording(r, true);
	}

	public boolean saveRecording(Recording r, boolean bCanAutoDelete)
	{
		// Keeps export on while letting the caller choose auto-deletion.
		return saveRecording(r, bCanAutoDelete, false);
	}
	/**
	 * Applies the too-short rule, auto-names visible timed recordings, then hands off to the timed
	 * or sleep redundancy resolver that does the actual save. Returns that resolver's result, or
	 * true when a too-short recording was deleted.
	 */
	public boolean saveRecording(Recording r, final boolean bCanAutoDelete, final boolean doNotExport)
	{
		boolean bRet = true;
		Generator genRec = r.getGenerator();
		GenType eGenType = GenType.UNDEFINED;
		if (genRec != null)
			eGenType = genRec.type();

		// Too short means finished and either timed with zero steps or sleep lasting under 300;
		// MXAE and local emulator generators are exempt, and NAP recordings are never checked
		// here.
		if (r.getState() == RecordingState.FINISHED
		&& eGenType != GenType.MXAE && eGenType != GenType.EMU_LOCAL
		&& ((r.getType() == RecordingType.TIMED
			&& ((RecordingTimed)r).getSteps() == 0)
		|| (r.getType() == RecordingType.SLEEP
			&& r.getDuration() < 300)))
		{
			// The delete's result is ignored and true is returned, so a caller cannot tell a
			// deleted recording from a saved one.
			if (bCanAutoDelete)
			{
				Log.i(kMe, "--. trashing too short recording id= "
					+ r.dbid());
				asi.recordingStore().deleteRecording(r, doNotExport);
				return bRet;
			}
			else
			{
				Log.i(kMe, "Hiding, not trashing, too-short recording "
					+ r.dbid());
				// Hidden recordings still continue to the save below; they only skip auto-naming
				// and, for sleep, redundancy resolution.
				r.setHidden();
			}
		}

		// Auto-naming applies only to visible timed recordings with a null or empty name while the
		// setting is on; a format of "Walk %d" with next number 7 names the recording "Walk 7" and
		// stores 7 as its auto-name number.
		if (!r.hidden() && (r.getType() == RecordingType.TIMED))
		{
			if (((r.getName() == null) || (r.getName().length() == 0))
				&& asi.isAutoNameNewWorkoutRecordingsEnabled())
			{
				int nNextNumber = asi.recordingStore().nextAutoNameNumber();
				String format = asi.getAutoNameFormatString();
				// An empty format string leaves the name empty and the auto-name number unset.
				if (format.length() != 0)
				{
					r.setName(String.format(format, nNextNumber));
					r.setAutoNameNumber(nNextNumber);
				}
			}
		}

		// Timed recordings always go through redundancy resolution; hidden sleep and nap
		// recordings are upserted directly and keep whatever redundancy flag they carry.
		if (r.getType() == RecordingType.TIMED)
			bRet = do_timed_recording_redundancy_resolution_and_save(
				(RecordingTimed)r, doNotExport);
		else if ((r.getType() == RecordingType.SLEEP)
		|| (r.getType() == RecordingType.NAP))
		{
			if(!r.hidden())
				bRet = do_sleep_redundancy_resolution_and_save(eGenType,
						(RecordingSleep)r, doNotExport);
			else if (asi.recordingStore().upsertRecording(r, doNotExport) <= 0)
				bRet = false;
		}
		else
			throw new AssertionError("unhandled recording type");

		return bRet;
	}

	/**
	 * Auto-names the generator if it has no name and the setting is on, then assigns it a priority
	 * from the store and upserts it. Returns false if the upsert reports nothing written.
	 */
	public boolean saveNewGenerator(Generator g)
	{
		boolean bRet = true;
		if (g == null)
			throw new AssertionError();
		GenStore gs = asi.genStore();
		if (((g.name() == null) || (g.name().length() == 0))
			&& asi.isAutoNameNewGeneratorsEnabled())
		{
			int nNextNumber = gs.nextAutoNameNumber();
			String format = asi.getGeneratorAutoNameFormatString();
			if (format.length() != 0)
			{
				g.setName(String.format(format, nNextNumber));
				g.setAutoNameNumber(nNextNumber);
			}
		}
		// A generator arriving with a non-zero priority raises AssertionError, so this path cannot
		// re-save an existing generator with its priority replaced.
		if (g.priority() != 0)
			throw new AssertionError();
		g.setPriority(gs.nextLowestPriority());
		bRet = (gs.upsertGenerator(g) != 0);
		return bRet;
	}

	// match a BLE generator with a stored one by its identifier; if found,
	//	take over the stored one, otherwise save it as a new generator.

	public boolean saveMaybeNewBLEGenerator(Generator g)
	{
		GenStore gs = asi.genStore();
		Generator genExisting = gs.getGeneratorByIdentifier(g.identifier());
		boolean bRet;
		// A match with ok() copies the stored generator into g and writes nothing, so g's own
		// values are not saved; otherwise g goes through the new-generator path.
		if ((genExisting != null) && genExisting.ok())
		{
			g.assign(genExisting);
			bRet = true;
		}
		else
			bRet = saveNewGenerator(g);
		return bRet;
	}

	/**
	 * Flags g invalid, builds a replacement initialised from it, and stores both in one
	 * transaction. If either upsert fails, the transaction is rolled back and the cleared
	 * replacement is returned, but g keeps its invalid flag in memory. A null g gives a fresh,
	 * unsaved generator.
	 */
	public Generator invalidateAndNewGenerator(Generator g)
	{
		Generator genRet;
		if (g == null)
			genRet = new Generator(); // nothing to invalidate; no DB work
		else
		{
			g.setInvalid();
			genRet = new Generator();
			genRet.initFromJustInvalidated(g);
			asi.beginTransaction();
			GenStore gs = asi.genStore();
			if ((gs.upsertGenerator(g) > 0)
				&& (gs.upsertGenerator(genRet) > 0))
				asi.setTransactionSuccessful();
			else
				genRet.clear();
			asi.endTransaction();
		}
		return genRet;
	}

	/**
	 * Appends a version history row for the generator; earlier rows are kept, so lookups by time
	 * can find past versions. Returns true when the insert reports a row id of 0 or more.
	 */
	public boolean setGeneratorVersionAtTime(long _genId, String strVer,
		long tUpdateTime)
	{
		ContentValues cv = new ContentValues();
		cv.put("_generatorId", _genId);
		cv.put("szVersionId", strVer);
		cv.put("tUpdateTime", tUpdateTime);
		return asi.db().insert("TGeneratorVersion", cv) >= 0;
	}

	/**
	 * Picks the newest row at or before the query time: with rows at time 100 for "a" and 200 for
	 * "b", a query at 150 gives "a" and one at 250 gives "b".
	 */
	String getGeneratorVersionAtTime(long _genId, long tQueryTime)
	{
		return asi.db().stringForQuery("TGeneratorVersion"
			, "szVersionId"
			, "_generatorId=? AND tUpdateTime<=?"
			, new String[] {   String.valueOf(_genId)
					, String.valueOf(tQueryTime)  }
			, "tUpdateTime DESC");
	}

	public String getGeneratorVersionAtTime(Generator gen, long tQueryTime)
	{
		return getGeneratorVersionAtTime(gen.dbid(), tQueryTime);
	}

	/**
	 * Validates the sync range, stores the generator's last sync times, updates TAdmin, runs
	 * aerobic-step marking and nap computation for a valid range, refreshes statistics, then
	 * commits or discards any transaction the caller left open. Caches for the range are cleared
	 * at the end. Returns false when an Exception was caught.
	 */
	public boolean doSyncEndChores(boolean bCommit,
		Generator pGen, SyncTimeRange pstr)
	{
		Log.i(kMe, "doEndSyncChores(): last id seen: "
			+ pGen.lastRecordId()
			+ " start: " + pstr.r.start
			+ " end: " + pstr.r.end);
		boolean bRet;
		ActivityDatabase db = asi.db();
		try
		{
			// 1262304000 is 2010-01-01 UTC
			if (((pstr.r.start != 0)
				&& (pstr.r.start < 1262304000L))
			|| ((pstr.r.end != 0)
				&& (pstr.r.end < 1262304000L)))
			{
				String errorMessage = "SYNC PERIOD IS INVALID !!"
					+ " s: " + new Date(pstr.r.start*1000L)
					+ " e: " + new Date(pstr.r.end*1000L);
				Log.e(kMe, errorMessage);
				// AssertionError is an Error, not an Exception, so the catch below does not take
				// it and the commit/discard and cache steps are skipped.
				throw new AssertionError(errorMessage);
			}

			// the last sync time must be after 2011-01-01 UTC
			if (pstr.lastSync <= 1293840000L)
			{
				// The same applies here: a last sync at or before 1293840000 leaves the method
				// through the AssertionError.
				throw new AssertionError();
			}

			GenStore gs = asi.genStore();
			boolean bInlineTransaction = false;

			// With no caller transaction, a short one is opened just for the generator update, and
			// pGen is reloaded so the stored row, not the caller's copy, gets the new sync times.
			if (!db.inTransaction())
			{
				bInlineTransaction = true;
				db.beginTransaction();
				pGen = gs.getGeneratorById(pGen.dbid());
				if (!pGen.ok())
				{
					db.endTransaction();
					// A generator that can no longer be loaded ends the transaction and is
					// reported as a false result through the catch below.
					throw new Exception();
				}
			}

			pGen.updateLastSyncTimes(pstr);
			if (asi.genStore().upsertGenerator(pGen) == 0)
			{
				Log.e(kMe, "Could not upsert generator");
				db.endTransaction();
				throw new AssertionError("Could not upsert generator");
			}

			// The inline transaction is committed at once, so later steps run outside any
			// transaction and the commit branch at the end only concerns a caller's transaction.
			if (bInlineTransaction)
			{
				db.setTransactionSuccessful();
				db.endTransaction();
			}

			// The update has no WHERE clause, so every TAdmin row gets these values.
			ContentValues cv = new ContentValues();
			cv.put("tLastSyncTime", pstr.lastSync);
			cv.put("nOffsetFromGmtSecsLastSync", pstr.hostGmtOffsetLastSync);
			// The last successful sync time is written only when the generator's last successful
			// sync is this same sync time.
			if (pGen.lastSuccessfulSyncTime() == pstr.lastSync)
				cv.put("tLastSuccessfulSyncTime", pstr.lastSync);
			db.update("TAdmin", cv, null, null);

			// Aerobic marking and nap computation run only for a non-empty range starting after
			// 1262304000; a zero start skips them.
			if ((1262304000L <= pstr.r.start)
				&& (pstr.r.start < pstr.r.end))
			{
				Log.v(kMe, "Mark aerobic steps");
				AerobicStepsMarker.processPeriod(asi, pstr.r, pGen.dbid());
				// Run the napster to get an updated nap length.
				Log.v(kMe, "Run Napster");
				Napster.computeAndSaveOptimumNapDuration();
			}

			// ANALYZE refreshes SQLite's statistics after the sync has added data.
			db.execSQL("ANALYZE");

			bRet = true;
		}
		catch (Exception e)
		{
			Log.e(kMe, "endSyncTransaction() EXCEPTION " + e, e);
			bRet = false;
		}

		// Only a caller's transaction can still be open here: it is committed when bCommit is set
		// and nothing failed, otherwise rolled back.
		if (db.inTransaction())
		{
			if (bCommit && bRet)
			{
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.i(kMe, "Data from last sync chunk COMMITTED to DATABASE");
			}
			else
			{
				db.endTransaction();
				Log.i(kMe, "Data from last sync chunk DISCARDED");
				// After a rollback, pGen is reloaded so the caller's generator again matches what
				// is stored.
				pGen.assign(asi.genStore().getGeneratorById(pGen.dbid()));
			}
		}
		else
			Log.i(kMe, "Data from last sync chunk already COMMITTED to DATABASE");

		// Both caches are cleared for the sync range whatever the outcome.
		Log.v(kMe, "Flush caches");
		DailyNightlyCache.dailyCache.clear(asi, pstr.r);
		DailyNightlyCache.nightlyCache.clear(asi, pstr.r);
		return bRet;
	}

	public boolean setConfigForUser(User user,
		RecalibrateCallback callIfDirty)
	{
		return setConfigForUser(user, callIfDirty, null);
	}

	/**
	 * Compares the incoming user with the stored one, sets the matching dirty flag on the
	 * generators for each changed part, saves the user and, if anything was dirtied, records the
	 * user as modified and sets pbKickSync[0]. All of it runs in one transaction that is rolled
	 * back when any step fails.
	 */
	public boolean setConfigForUser(User user,
		RecalibrateCallback callIfDirty,
		boolean[] pbKickSync)
	{
		//compare with the stored user, dirty the generators for
		//	whatever changed, then save the user.
		if (user == null)
			throw new AssertionError();

		boolean bAnyDirty = false;
		boolean bProfileDirty = false;
		// Reset first so a failed call never leaves a stale request for a sync.
		if (pbKickSync != null)
			pbKickSync[0] = false;
		asi.beginTransaction();
		boolean bRet;
		try
		{
			// A user not yet stored skips every comparison, so saving a new user dirties no
			// generator and never asks for a sync.
			if (asi.db().intForQuery("TUser", "1"
				, "_id=?", new String[] {String.valueOf(user.id())}) != 0)
			{
				User userOrig = asi.userStore().getUserById(user.id());
				// Each differing part sets its own flag on all valid generators; a failed flag
				// update throws and rolls back everything, including earlier flag changes.
				if (!user.goal.equals(userOrig.goal))
				{
					//goal is dirty
					if (!setGeneratorsGoalDirty())
						throw new Exception();
					bAnyDirty = true;
				}
				if (!user.alert.equals(userOrig.alert))
				{
					if (!setGeneratorsAlertDirty())
						throw new Exception();
					bAnyDirty = true;
				}
				// Alarms are compared position-independently, so reordering the same alarms does
				// not dirty the generators, while a changed snooze duration does.
				if (//alarms dirty
					(user.snoozeDurMins != userOrig.snoozeDurMins)
				|| !user.alarms.positionIndependentEquals(userOrig.alarms)
				)
				{
					if (!setGeneratorsAlarmDirty())
						throw new Exception();
					bAnyDirty = true;
				}
				if (!user.nap.equals(userOrig.nap))
				{
					if (!setGeneratorsNapDirty())
						throw new Exception();
					bAnyDirty = true;
				}
				if (!user.topLevelSyncablesEqual(userOrig))
				{
					if (!setGeneratorsUserDirty())
						throw new Exception();
					bAnyDirty = true;
				}
				// A changed profile dirties nothing directly; it only lets the callback decide
				// whether recalibration counts as a change. The callback must be non-null when the
				// profile can change.
				if (!user.profile.equals(userOrig.profile))
					bProfileDirty = true;
			}

			// The user is saved even when nothing differs, so a new user is inserted here.
			if (asi.userStore().upsertUser(user) <= 0)
				throw new Exception();

			// only calibrate if we must
			if (bProfileDirty && callIfDirty.maybeRecalibrate())
				bAnyDirty = true;

			// ask for a sync only if we must
			if (bAnyDirty)
			{
				// The sync request and the modified-user note are made inside the transaction,
				// before it is marked successful.
				if (pbKickSync != null)
					pbKickSync[0] = true;
				DUExport.noteModifiedUser(user.id());
			}
			asi.setTransactionSuccessful();
			bRet = true;
		}
		catch (Exception e)
		{
			Log.e(kMe, "setConfigForUser() EXCEPTION "
				+ e, e);
			bRet = false;
		}
		// Without setTransactionSuccessful, ending the transaction discards the flag and user
		// writes.
		asi.endTransaction();

		return bRet;
	}

	/**
	 * Creates a user sleep recording from the unclaimed sleep slots in the
	 * given time range. The slots are claimed by the first generator (by
	 * priority) that owns at least two of them, otherwise by the server
	 * generator. Runs in one transaction.
	 *
	 * @return the new recording
	 */
	public RecordingSleep createSleepRecording(long start, int nStartUTOffset,
		long end, int nEndUTOffset, TimeMode timeMode) throws FPException
	{
		//first, find if there are any unowned slots within this timerange.
		int nStartOffset = (int)(start % 300);
		// Start rounds up and end rounds down to whole 300-second slots: start 1000 becomes 1200
		// and end 1790 becomes 1500.
		if (nStartOffset != 0)
			start = start - ((long)nStartOffset) + 300;
		end = end - (end % 300);

		ArrayList<SlotType> vallTypes = new ArrayList<SlotType>(1);
		vallTypes.add(SlotType.SLEEP);
		// The last argument asks for slots in BLT mode when that time mode is requested.
		SlotCursor cursSlots = asi.slotStore().getSlots(vallTypes
			, start, end, timeMode == TimeMode.BLT);
		if (cursSlots == null)
			throw new FPException(FPError.DB_ERROR);
		ArrayList<SlotSleep> vssOwnerless = new ArrayList<SlotSleep>();
		RecordingStore rs = asi.recordingStore();
		while (cursSlots.moveToNext())
		{
			SlotSleep ss = cursSlots.slotSleep();
			if ((ss == null) || !ss.ok())
				throw new FPException(FPError.DB_ERROR);
			// A slot owned by a non-redundant recording means the range overlaps existing sleep;
			// slots owned by redundant recordings are skipped and never reclaimed here.
			if (ss.recordingId() != 0)
			{
				if (rs.idIsNotRedundant(ss.recordingId()))
					throw new FPException(FPError.OVERLAPPING);
				continue;
			}
			vssOwnerless.add(ss);
		}
		cursSlots.close();
		// At least two free slots must exist across all generators, else NO_DATA.
		if (vssOwnerless.size() < 2)
			throw new FPException(FPError.NO_DATA);

		GenStore gs = asi.genStore();
		// Generators come back in priority order without invalid ones, so the first generator that
		// qualifies is the highest-ranked one.
		GeneratorCursor cursGens = gs.getGenerators(null
			, null, 0, null, GenFetch.NOT_INVALID, GenSort.PRIORITY);
		if (cursGens == null)
			throw new FPException(FPError.DB_ERROR);
		Generator genToStealFor = null;
		long nUniqueRecId = 0;
		genLoop:
		while (cursGens.moveToNext())
		{
			Generator genTest = cursGens.generator();
			if ((genTest == null) || !genTest.ok())
				throw new FPException(FPError.DB_ERROR);
			GenType eGT = genTest.type();
			// Undefined, user and server generators are passed over here; the server generator is
			// only tried afterwards as a fallback.
			if ((eGT != GenType.UNDEFINED) && (eGT != GenType.USER)
				&& (eGT != GenType.SERVER))
			{
				// the generator needs at least two of the unclaimed slots;
				//	the unique id is taken from its first one.
				int ccSeq = 0;
				// A generator's first slot supplies the unique id; reaching its second slot
				// settles the choice and leaves both loops.
				for (SlotSleep ss : vssOwnerless)
				{
					if (ss.getGeneratorId() != genTest.dbid())
						continue;
					++ccSeq;
					if (ccSeq == 1)
						nUniqueRecId = ss.getUniqueId();
					else if (ccSeq >= 2)
					{
						genToStealFor = genTest;
						break genLoop;
					}
				}
			}
		}
		cursGens.close();
		// Fallback: the first server generator is tried with the same two-slot rule; missing it
		// entirely is a DB_ERROR.
		if ((genToStealFor == null) || !genToStealFor.ok())
		{
			Generator genTest = gs.getFirstOfType(GenType.SERVER);
			if ((genTest == null) || !genTest.ok())
				throw new FPException(FPError.DB_ERROR);
			int ccSeq = 0;
			for (SlotSleep ss : vssOwnerless)
			{
				if (ss.getGeneratorId() != genTest.dbid())
					continue;
				++ccSeq;
				if (ccSeq == 1)
					nUniqueRecId = ss.getUniqueId();
				else if (ccSeq >= 2)
				{
					genToStealFor = genTest;
					break;
				}
			}
		}

		if ((genToStealFor == null) || !genToStealFor.ok())
			throw new FPException(FPError.NO_DATA);
		// A chosen generator always has a first slot, so a zero id here raises AssertionError.
		if (nUniqueRecId == 0)
			throw new AssertionError();

		Log.i(kMe, "Stole/duplicated unique id " + nUniqueRecId + " for recording");

		// In BLT mode the offsets come from the chosen generator's first and last slot in list
		// order, and the bounds are shifted by them: a start of 36000 with offset 3600 becomes
		// 32400.
		if(timeMode == TimeMode.BLT) {
			// take the UT offsets from the first and last slot of the chosen generator
			boolean firstOfGen = true;
			for (SlotSleep ss : vssOwnerless)
			{
				if (ss.getGeneratorId() == genToStealFor.dbid()) {
					if(firstOfGen) {
						nStartUTOffset = ss.utOffset();
						firstOfGen = false;
	
					}
					nEndUTOffset = ss.utOffset();
				}
			}
			// convert the bounds using those offsets
			start = start - nStartUTOffset;
			end = end - nEndUTOffset;
		}

		// The location comes from the first free slot, which may belong to a different generator
		// than the chosen one.
		RecordingSleep pRet = new RecordingSleep(genToStealFor.dbid()
			, nUniqueRecId
			, (vssOwnerless.get(0)).getLocation()
			, start , nStartUTOffset
			, end, nEndUTOffset , true);

		if (!pRet.ok())
			throw new FPException(FPError.INTERNAL_ERROR);

		pRet.setUserCreated();
		pRet.setState(RecordingState.FINISHED);
		// The free-slot scan above ran before this transaction began; only the writes below are
		// inside it.
		SlotStore ss = asi.slotStore();

		try
		{
			asi.beginTransaction();
			GenType eGT = genToStealFor.type();
			// Auto-deletion is off, so a too-short recording is hidden instead of deleted;
			// recordings of the server generator are saved without export.
			if (!saveRecording(pRet, false,
				eGT == GenType.SERVER))
				throw new FPException(FPError.DB_ERROR);
			// A recording that loses redundancy resolution right after creation overlaps another,
			// so everything is rolled back.
			if (pRet.getRedundantForTime())
			{
				Log.w(kMe, "Newly recovered sleep recording is redundant for time! Ouch!");
				throw new FPException(FPError.OVERLAPPING);
			}

			// Only the chosen generator's slots are bound to the new recording; free slots of
			// other generators stay unowned.
			for (SlotSleep slot : vssOwnerless)
				if (slot.getGeneratorId() == genToStealFor.dbid())
				{
					slot.setRecordingId(pRet.dbid());
					if (ss.upsertSlot(slot) <= 0)
						throw new FPException(FPError.DB_ERROR);
				}

			// Slots must be bound before the recording is synced from them, and the recording is
			// upserted again to store the synced values.
			if (!pRet.syncSlotsToRecording())
				throw new FPException(FPError.DB_ERROR);

			if (asi.recordingStore().upsertRecording(pRet,
				eGT == GenType.SERVER) <= 0)
				throw new FPException(FPError.DB_ERROR);
			asi.setTransactionSuccessful();

			TimePeriod hts = new TimePeriod(start, end);
			DailyNightlyCache.nightlyCache.clear(asi, hts);

			Log.i(kMe, String.format("User Recording %d created form %d slots. Time: s:%s %d e:%s %d",
				pRet.dbid(), vssOwnerless.size(),
				new Date(start*1000), nStartUTOffset,
				new Date(end*1000), nEndUTOffset));
		}
		catch (FPException e1)
		{
			Log.e(kMe, "EXCEPTION RECOVERING USER RECORDING: "
				+ e1.err, e1);
			// The error is logged and rethrown; the finally block ends the transaction without
			// success, so no partial recording remains.
			throw e1;
		}
		finally
		{
			asi.endTransaction();
		}

		return pRet;
	}

	/**
	 * Replaces a finished recording with a new one covering the new times, inside one transaction:
	 * the old recording is deleted, free slots of its generator in the new range are bound to the
	 * new one, and for server recordings the origin mapping is moved and unclaimed founder slots
	 * are pulled in. Throws FPException on any failure, rolling everything back.
	 */
	public RecordingSleep changeSleepRecordingTimes(RecordingSleep pRecOld,
		long startVal, final int intNewStartUTO, long endVal,
		final int intNewEndUTO) throws FPException
	{
		//replace this recording with one for the new times, changing
		//	the ownership of the slots in the new range to it.

		long start = startVal;
		long end = endVal;

		if (!pRecOld.ok() || (start == 0) || (end <= start)
			|| pRecOld.inProgress())
			throw new FPException(FPError.PARAM_ERR);

		// round the new bounds outward to 5 minute slots
		start = start - (start % 300);
		// Unlike createSleepRecording, the range is widened: start 1000 becomes 900 and end 1790
		// becomes 1800.
		int nEndOffset = (int)(end % 300);
		if (nEndOffset != 0)
			end = end - ((long)nEndOffset) + 300;

		SlotStore ss = asi.slotStore();
		RecordingStore rs = asi.recordingStore();
		ServerRecordingOriginTable OTDB =
			new ServerRecordingOriginTable(asi);
		RecordingSleep pRet = null;
		// The copy is what gets deleted, so pRecOld keeps its generator, unique id and location
		// for building the replacement.
		RecordingSleep recordingInTrash = new
			RecordingSleep(pRecOld);

		boolean bOldWasUserCreated = recordingInTrash.getUserCreated();
		try
		{
			asi.beginTransaction();
			RecordingIdentity riFounder = null;

			// The origin identity must be read before the delete, while the old recording's row
			// still exists.
			if (recordingInTrash.getGenerator(asi).isServer())
			{
				riFounder = OTDB.recordingIdentityFor(recordingInTrash);
			}

			//delete the old recording

			if (!rs.deleteRecording(recordingInTrash))
				throw new FPException(FPError.DB_ERROR);

			long genIdOrigin = 0;
			if (riFounder != null)
			{
				// The founder generator is looked up by identity; if it is missing, genIdOrigin
				// stays 0 and the founder scan is skipped, though the old mapping is still
				// removed.
				Generator genFounder = asi.genStore().getGeneratorByIdentity(
					riFounder.genIdentity);
				if ((genFounder != null) && genFounder.ok())
					genIdOrigin = genFounder.dbid();
				if (!OTDB.remove(riFounder))
					throw new FPException(FPError.DB_ERROR);
			}

			ArrayList<SlotType> vallTypes = new ArrayList<SlotType>(1);
			vallTypes.add(SlotType.SLEEP);
			// Only slots of the old recording's generator are read, so other generators' slots in
			// the range are never taken.
			SlotCursor cursSlots = asi.slotStore().getSlots(
				vallTypes, start, end, false, false, pRecOld.getGeneratorId());
			if (cursSlots == null)
				throw new FPException(FPError.DB_ERROR);
			ArrayList<SlotSleep> vssOwnerless = new ArrayList<SlotSleep>();
			while (cursSlots.moveToNext())
			{
				SlotSleep slot = cursSlots.slotSleep();
				if ((slot == null) || !slot.ok())
					throw new FPException(FPError.DB_ERROR);
				// A slot still owned by any recording at this point means the new range overlaps
				// another recording.
				if (slot.recordingId() != 0)
					throw new FPException(FPError.OVERLAPPING);
				vssOwnerless.add(slot);
			}
			cursSlots.close();

			// This second scan reads the founder generator's slots and keeps only unowned ones
			// whose timestamp is not already in the list.
			if (genIdOrigin != 0)
			{
				//also take the founder generator's unclaimed slots in the
				//	new range, moved to the server generator.
				Log.i(kMe, String.format("Scanning for slots from founder generator %d as well as unbound server slots", genIdOrigin));
				Generator genUnbound =
					asi.genStore().getFirstOfType(GenType.SERVER);
				if (!genUnbound.ok())
					throw new FPException(FPError.DB_ERROR);
				//watch out, this is the 2nd query!
				cursSlots = asi.slotStore().getSlots(
					vallTypes, start, end, false, false, genIdOrigin);
				if (cursSlots == null)
					throw new FPException(FPError.DB_ERROR);
				int addedOrphans = 0;
				while (cursSlots.moveToNext())
				{
					SlotSleep slot = cursSlots.slotSleep();
					if ((slot == null) || !slot.ok())
						throw new FPException(FPError.DB_ERROR);
					if (slot.recordingId() == 0)
					{
						boolean dup = false;
						//skip timestamps we already have
						for (SlotSleep ssTest : vssOwnerless)
							if (ssTest.getTimestamp() == slot.getTimestamp())
							{
								dup = true;
								break;
							}
						if (!dup)
						{
							// Each added founder slot gets a fresh unique id from the server
							// generator's counter and an id of 0, so it is treated as a slot not
							// yet stored.
							slot.setUniqueId(genUnbound.incAndGetLastRecId());
							slot.id = 0;
							vssOwnerless.add(slot);
							++addedOrphans;
						}
					}
				}
				// The server generator is saved only when its counter advanced, so it can issue
				// the ids handed out above again.
				if (addedOrphans != 0)
				{
					Log.i(kMe, String.format("Found %d additional founder slots", addedOrphans));
					if (asi.genStore().upsertGenerator(genUnbound) == 0)
						throw new FPException(FPError.DB_ERROR);
				}
			}

			// An empty range throws NO_DATA, and the rollback brings back the deleted recording.
			if (vssOwnerless.size() == 0)
				throw new FPException(FPError.NO_DATA);

			// The replacement keeps the old generator, unique id, location and user-created flag;
			// only the times and their offsets change.
			pRet = new RecordingSleep(pRecOld.getGeneratorId()
				, pRecOld.getUniqueId(), pRecOld.getLocation()
				, start, intNewStartUTO, end, intNewEndUTO
				, bOldWasUserCreated);

			if (!pRet.ok())
				throw new FPException(FPError.INTERNAL_ERROR);
			pRet.setState(RecordingState.FINISHED);
			pRet.setUserChangedTime();
			// Saved with auto-deletion off and export off; export is signalled instead through the
			// modified-recording note below.
			if (!saveRecording(pRet, false, true))
				throw new FPException(FPError.DB_ERROR);

			if (riFounder != null)
			{
				Log.d(kMe,"oldRecordingIdentity.uniqueRecId="
					+ riFounder.uniqueRecId+",pNew.getUniqueId()="
					+ pRet.getUniqueId());
				// The origin mapping is re-added with the new recording's row id, replacing the
				// entry removed earlier.
				if (!OTDB.add(new RecordingIdentity(riFounder.genIdentity
					,pRet.getUniqueId(), 0, pRet.dbid())))
					throw new FPException(FPError.DB_ERROR);
			}

			// Every collected slot, including founder slots, is bound to the new recording.
			for (SlotSleep slot : vssOwnerless)
			{
				slot.setRecordingId(pRet.dbid());
				if (ss.upsertSlot(slot) <= 0)
					throw new FPException(FPError.DB_ERROR);
			}

			if (!pRet.syncSlotsToRecording())
				throw new FPException(FPError.DB_ERROR);

			if (rs.upsertRecording(pRet) <= 0)
				throw new FPException(FPError.DB_ERROR);

			// once we have properly modified this recording, dirty it
			if (!DUExport.noteModifiedRecording(pRet, false))
				throw new FPException(FPError.DB_ERROR);

			// Clearing pRecOld tells the caller its old object no longer stands for a stored
			// recording.
			pRecOld.clear();
			asi.setTransactionSuccessful();

			Log.i(kMe, String.format("Recording %d time changed to  s:%s %d e:%s %d",
				pRet.dbid(),
				new Date(start*1000), intNewStartUTO,
				new Date(end*1000), intNewEndUTO));

			TimePeriod hts = new TimePeriod(start, end);
			DailyNightlyCache.dailyCache.clear(asi, hts);
			DailyNightlyCache.nightlyCache.clear(asi, hts);
		}
		catch (FPException e1)
		{
			Log.e(kMe, "User recording edit failed", e1);
			throw e1;
		}
		finally
		{
			// Runs on success and failure alike; without setTransactionSuccessful the work is
			// rolled back.
			asi.endTransaction();
		}

		return pRet;
	}

	/**
	 * Fills today's step, calorie and distance totals from a freshly made daily record in HLT
	 * mode, then sums sleep seconds of today's sleep and nap recordings. Returns false if the
	 * daily record or the recording query fails.
	 */
	public boolean getTodayDataSoFar(RestoreTodayData data, Generator genHost)
	{
		// fills in today's activity totals and today's sleep; unfinished
		//	sleep recordings of the given generator are left out.

		long specGenId = ((genHost != null) && genHost.ok()) ? genHost.dbid() : -1;

		// specGenId is -1 when no usable host generator is given, so no recording matches it and
		// unfinished recordings are counted too.
		boolean bRet = true;
		DailyRecord dd = new DailyRecord();
		SingleDaily ddgen = SingleDaily.create(asi, TimeMode.HLT);

		try
		{
			FPError ec = ddgen.make(dd);
			if (ec != FPError.NOERR)
				throw new FPException(ec);

			data.totalDaySteps = dd.totalSteps;
			// Rounded to nearest: 123.6 calories gives 124 and 123.4 gives 123.
			data.totalDayCalories = (int)(dd.totalCalories + 0.5);
			data.totalDayDistanceM = (int)(dd.totalDistance + 0.5);

			//now get the sleep.

			int tMidnightToday = Time.previousMidnight((int) Time.time(),
					Time.hostGmtOffset());
			// The window covers one local day, 86400 seconds from the previous midnight.
			int tTomorrowMidnight = tMidnightToday + 86400;

			ArrayList<RecordingType> types = new ArrayList<RecordingType>(2);
			types.add(RecordingType.NAP);
			types.add(RecordingType.SLEEP);
			RecordingCursor rc= asi.recordingStore().getRecordings(types
				, tMidnightToday, tTomorrowMidnight, Integer.MAX_VALUE
				, 0, true, false);
			if (rc == null)
				throw new FPException(FPError.DB_ERROR);

			int totalSleep = 0;
			while (rc.moveToNext())
			{
				RecordingSleep rs = (RecordingSleep)rc.recording();
				if ((rs == null) || !rs.ok())
					throw new FPException(FPError.DB_ERROR);
				// Finished recordings always count; unfinished ones count only when they belong to
				// a generator other than the host.
				if ((rs.getState() == RecordingState.FINISHED)
					|| (rs.getGeneratorId() != specGenId))
					totalSleep += rs.getSecsSleep();
			}
			rc.close();
			// Seconds to minutes rounded to nearest: 5430 gives 91 and 5429 gives 90.
			data.totalDaySleepMins = (totalSleep + 30) / 60;
		}
		catch (FPException e1)
		{
			bRet = false;
			Log.e(kMe, "Error/exception in getTodayDataSoFar()", e1);
		}
		return bRet;
	}



	/**
	 * Resets calibration for the user the user store reports as default.
	 */
	public boolean resetCalibrationForDefaultUser()
	{
		return resetCalibrationForUser(asi.userStore().defaultUserId());
	}

	/**
	 * Zeroes the user's calibration timestamp and the pending and distance calibration fields of
	 * timed recordings from the user's generators, then sets the calibration dirty flag, all in
	 * one transaction.
	 */
	boolean resetCalibrationForUser(long _id)
	{
		//Clear the user's calibration and the calibration state of the
		//	user's timed recordings, then dirty the generators.

		ContentValues cvCal = new ContentValues();
		cvCal.put("tTimestamp", 0.0);
		ContentValues cvRecTimed = new ContentValues();
		cvRecTimed.put("bCalibrationPending", 0);
		cvRecTimed.put("nCalibratedDistanceM", 0);

		String eqn2 = "_recordingId IN (SELECT _id FROM TRecording"
			+ " WHERE _generatorId IN "
			+ "(SELECT _id FROM TGenerator WHERE _userId=?))";
		// The same single argument fills the placeholder in both the calibration update and the
		// nested generator subquery.
		String args[] = new String[] { String.valueOf(_id) };

		boolean bRet;
		asi.beginTransaction();

		ActivityDatabase db = asi.db();

		db.update("TCalibration", cvCal, "_userId=?", args);
		db.update("TRecordingTimed", cvRecTimed, eqn2, args);

		// The results of the two updates are not checked; only the dirty flag step decides whether
		// the transaction commits.
		bRet = setGeneratorsCalDirty();

		if (bRet)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		// The broadcast is sent only after a committed reset.
		if (bRet)
			Broadcaster.get().transmit(PortEvent.USER_RESET_CALIBRATION);
		return bRet;
	}

	/**
	 * The user dirty flag is set only when the threshold was stored; the two steps share no
	 * transaction.
	 */
	public boolean setSleepStopStepThreshold(int value)
	{
		boolean bRet = asi.setSleepStopStepThreshold(value);
		bRet = bRet && setGeneratorsUserDirty();
		return bRet;
	}

	/**
	 * Requires s strictly before e, else AssertionError. Converts both dates to epochs and uses
	 * HLT when the range starts today, otherwise BLT, then leaves the rollup to the recording
	 * store.
	 */
	public boolean rollupSleep(LocalDate s, LocalDate e, NapIncludeType sIncludeNaps, SleepRecordingRollup srrOut)
	{
		if (!(s.compareTo(e) < 0))
			throw new AssertionError("start not before end");
		
		boolean 		bRet 		= false;
		int 			start 		= Time.epochForLocalDate(s);
		int 			end 		= Time.epochForLocalDate(e);
		TimeMode 		timeMode 	= Time.isToday(s) ? TimeMode.HLT : TimeMode.BLT;
		RecordingStore 	rs 			= asi.recordingStore();

		bRet = rs.rollupSleep(timeMode, sIncludeNaps, start, end, srrOut);

		return bRet;
	}

	/**
	 * Same date and time-mode handling as rollupSleep, but rolls up slot activity through the slot
	 * store.
	 */
	public boolean rollupActivity(LocalDate s, LocalDate e, SlotRollup srrOut)
	{
		if (!(s.compareTo(e) < 0))
				throw new AssertionError("start not before end");
		
		boolean 		bRet 		= false;
		int 			start 		= Time.epochForLocalDate(s);
		int 			end 		= Time.epochForLocalDate(e);
		TimeMode 		timeMode 	= Time.isToday(s) ? TimeMode.HLT : TimeMode.BLT;
		SlotStore 		ss 			=  asi.slotStore();

		bRet = ss.rollupActivity(timeMode, start, end, srrOut);
		
		return bRet;
	}

	/**
	 * Returns valid wired and BLE generators in priority order, leaving out M7 emulators; every
	 * dirty-flag setter and query in this class works on this list.
	 */
	ArrayList<Generator> validGeneratorVector()
	{
		ArrayList<GenChannelType> vChanTypes =
			new ArrayList<GenChannelType>(3);
		vChanTypes.add(GenChannelType.WIRED);
		vChanTypes.add(GenChannelType.BLE);

		GeneratorCursor geCur = asi.genStore().getGenerators(null
			, vChanTypes, 0, null, GenFetch.NOT_INVALID, GenSort.PRIORITY);
		ArrayList<Generator> vGen = geCur.vector();
		geCur.close();

		// leave out M7 emulator generators
		for (int x = 0; x < vGen.size(); ++x)
		{
			Generator g = vGen.get(x);
			if (g.type() == GenType.EMU_M7)
			{
				vGen.remove(x);
				// Stepping back re-checks index x, which now holds the element shifted down by the
				// removal.
				--x;
			}
		}

		return vGen;
	}

	/**
	 * Package-private setter used by setConfigForUser; clearing is public for callers that have
	 * passed the change on.
	 */
	boolean setGeneratorsAlarmDirty()
	{
		return set_clear_gen_alarm_dirty(true);
	}

	public boolean clearGeneratorsAlarmDirty()
	{
		return set_clear_gen_alarm_dirty(false);
	}

	/**
	 * True if any listed generator has the flag; the loop reads them all without stopping early.
	 */
	public boolean generatorsAlarmDirty()
	{
		boolean bRet = false;
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator gen : vGen)
		{
			if (gen.alarmDirty())
				bRet = true;
		}
		return bRet;
	}

	/**
	 * Goal counterpart of the alarm setter, also called from setConfigForUser.
	 */
	boolean setGeneratorsGoalDirty()
	{
		return set_clear_gen_goal_dirty(true);
	}

	public boolean clearGeneratorsGoalDirty()
	{
		return set_clear_gen_goal_dirty(false);
	}

	/**
	 * True if any valid generator has its goal flag set.
	 */
	public boolean generatorsGoalDirty()
	{
		boolean bRet = false;
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator gen : vGen)
		{
			if (gen.goalDirty())
				bRet = true;
		}
		return bRet;
	}

	/**
	 * Alert counterpart of the alarm setter, also called from setConfigForUser.
	 */
	boolean setGeneratorsAlertDirty()
	{
		return set_clear_gen_alert_dirty(true);
	}

	public boolean clearGeneratorsAlertDirty()
	{
		return set_clear_gen_alert_dirty(false);
	}

	/**
	 * True if any valid generator has its alert flag set.
	 */
	public boolean generatorsAlertDirty()
	{
		boolean bRet = false;
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator gen : vGen)
		{
			if (gen.alertDirty())
				bRet = true;
		}
		return bRet;
	}

	/**
	 * Nap counterpart of the alarm setter, also called from setConfigForUser.
	 */
	boolean setGeneratorsNapDirty()
	{
		return set_clear_gen_nap_dirty(true);
	}

	public boolean clearGeneratorsNapDirty()
	{
		return set_clear_gen_nap_dirty(false);
	}

	/**
	 * True if any valid generator has its nap flag set.
	 */
	public boolean generatorsNapDirty()
	{
		boolean bRet = false;
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator gen : vGen)
		{
			if (gen.napDirty())
				bRet = true;
		}
		return bRet;
	}

	/**
	 * Calibration counterpart, used when calibration is reset.
	 */
	boolean setGeneratorsCalDirty()
	{
		return set_clear_gen_cal_dirty(true);
	}

	public boolean clearGeneratorsCalDirty()
	{
		return set_clear_gen_cal_dirty(false);
	}

	/**
	 * True if any valid generator has its calibration flag set.
	 */
	public boolean generatorsCalDirty()
	{
		boolean bRet = false;
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator gen : vGen)
		{
			if (gen.calDirty())
				bRet = true;
		}
		return bRet;
	}

	/**
	 * User counterpart, used by setConfigForUser and setSleepStopStepThreshold.
	 */
	boolean setGeneratorsUserDirty()
	{
		return set_clear_gen_user_dirty(true);
	}

	public boolean clearGeneratorsUserDirty()
	{
		return set_clear_gen_user_dirty(false);
	}

	/**
	 * True if any valid generator has its user flag set.
	 */
	public boolean generatorsUserDirty()
	{
		boolean bRet = false;
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator gen : vGen)
		{
			if (gen.userDirty())
				bRet = true;
		}
		return bRet;
	}

	/**
	 * Flags every valid generator in one transaction; the first failed upsert stops the loop and
	 * rolls back all of them.
	 */
	boolean setGeneratorsNextDstChangeDirty()
	{
		boolean bRet = true;
		asi.beginTransaction();
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator it : vGen)
		{
			it.setNextDstChangeDirty();
			bRet = (asi.genStore().upsertGenerator(it) != 0) ? true : false;
			if (!bRet)
				break;
		}
		if (bRet)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return bRet;
	}

	public boolean generatorsAnyDirty()
	{
		// a generator counts as dirty if any of its flags is set or its
		//	next DST change differs from the current one.

		boolean bRet = false;
		// The current next DST change is computed once; when it is not ok() only the generators'
		// own flags are checked.
		NextDstChange dstNow = new NextDstChange();
		Time.nextDaylightSavingTimeChange(dstNow);
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator gen : vGen)
		{
			if (gen.anyDirty())
				bRet = true;
			else if (dstNow.ok() && !dstNow.equals(gen.nextDstChange()))
				bRet = true;
		}
		return bRet;
	}

	/**
	 * Sets the flags in order and stops at the first failure; each setter commits its own
	 * transaction, so flags set before a failure stay set. Calibration is not among them.
	 */
	public boolean markAllUserDataDirty()
	{
		return setGeneratorsAlarmDirty()
			&& setGeneratorsGoalDirty()
			&& setGeneratorsAlertDirty()
			&& setGeneratorsNapDirty()
			&& setGeneratorsUserDirty()
			&& setGeneratorsNextDstChangeDirty();
	}

	/**
	 * Static, so callers can announce new totals without an instance.
	 */
	public static void notify_world_todays_cumulative_totals_have_changed()
	{
		Broadcaster.get().transmit(PortEvent.TODAYS_CUMULATIVE_TOTALS_HAVE_CHANGED);
	}

	/**
	 * Works on a copy so r changes only after the whole resolution succeeded; the copy is saved
	 * first to obtain its row id.
	 */
	private boolean do_timed_recording_redundancy_resolution_and_save(
		RecordingTimed r, boolean doNotExport)
	{
		// Saves the recording, then compares it with the finished timed
		//	recordings of the same start and end: the one whose generator
		//	has the lower priority value wins, the others are marked
		//	redundant-for-time.

		boolean bRet = true;
		RecordingTimed recTemp = new RecordingTimed(r);

		asi.beginTransaction();

		ArrayList<RecordingType> types;
		Recording recIter;
		RecordingStore rs = asi.recordingStore();
		ArrayList<RecordingState> statePtr = null;
		RecordingCursor c;
		ArrayList<String> extraWhere;

		try
		{
			// Returning inside the try still runs the finally block, which ends the transaction
			// unmarked and so rolls back.
			if (rs.upsertRecording(recTemp, doNotExport) <= 0)
				return false;
			// A lower priority value beats a higher one in the comparison below.
			int priority = (recTemp.getGenerator(asi)).priority();

			types = new ArrayList<RecordingType>();
			types.add(r.getType());
			statePtr = new ArrayList<RecordingState>();
			statePtr.add(RecordingState.FINISHED);
			extraWhere = new ArrayList<String>();
			// Only recordings with exactly the same start and end compete; a one-second difference
			// leaves both non-redundant.
			extraWhere.add("TRecording.tTimeStart="
				+ r.getTimestampStart() + " AND "
				+ "TRecording.tTimeEnd="
				+ r.getTimestampEnd());
			c = rs.getRecordings(types, 0, 0,
				Integer.MAX_VALUE, 0, false, false,
				RecordingFetchFlags.DEFAULT_FETCH, statePtr, 0, 0,
				false, 0, extraWhere);
			if (c == null)
				return false;
			try
			{
				for (boolean b = c.moveToFirst(); b;  b = c.moveToNext())
				{
					recIter = c.recording();
					if (recIter.dbid() == recTemp.dbid())
						continue;
					// The first competitor with a lower value makes this recording redundant and
					// stops the loop; equal or higher values lose instead. With own priority 2, a
					// competitor at 2 or 3 is flagged redundant, and one at 1 flags this
					// recording.
					if (recIter.getGenerator(asi).priority() < priority)
					{
						recTemp.setRedundantForTime();
						if (rs.upsertRecording(recTemp) <= 0)
							return false;
						// After the break, later competitors keep their flags unchanged.
						break;
					}
					else
					{
						recIter.setRedundantForTime();
						if (rs.upsertRecording(recIter) <= 0)
							return false;
					}
				}
			}
			finally
			{
				c.close();
			}

			Log.i(kMe, String.format("Saved timed recording %d. Generator %d, Redundant? %b", recTemp.dbid()
					, recTemp.getGeneratorId(), recTemp.getRedundantForTime()));

			// Copies the saved state, including row id and redundancy flag, back into the caller's
			// recording.
			r.assign(recTemp);
			asi.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e(kMe, "", e);
			// Any Exception rolls the transaction back and is reported only as false.
			bRet = false;
		}
		finally
		{
			asi.endTransaction();
		}
		return bRet;
	}

	private boolean do_sleep_redundancy_resolution_and_save(GenType eGenType,
		RecordingSleep r, final boolean doNotExport)
	{
		// Sleep recordings may not overlap.  A finished, non-redundant
		//	recording of the same type whose start and end lie within 5
		//	minutes of this one competes with it by generator priority;
		//	on a tie the one with the higher id wins.  MXAE and local
		//	emulator recordings are always non-redundant.

		boolean bResult = true;
		RecordingStore rs = asi.recordingStore();
		ActivityDatabase db = asi.db();

		asi.beginTransaction();
		// Recordings from these generator types skip the overlap check and are saved as
		// non-redundant.
		if ((eGenType == GenType.MXAE) || (eGenType == GenType.EMU_LOCAL))
		{
			r.clearRedundantForTime();
			if (rs.upsertRecording(r, doNotExport) <= 0)
				bResult = false;
		}
		else
		{
			// The 300-second window matches near-identical spans: this recording at 1000 to 30000
			// competes with one at 1200 to 29800 but not with one starting at 1400.
			String whereString =
				"ABS(tTimeStart-" + r.getTimestampStart() + ")<=300 AND "
				+ "ABS(tTimeEnd-" + r.getTimestampEnd() + ")<=300 AND "
				+ "TRecording.eType=" + r.getType().value()
				+ " AND TRecording.bRedundantForTime=0 AND "
				+ "TRecording.eState=" + RecordingState.FINISHED.value()
				+ " AND TRecording._id<>" + r.dbid();
			// At most one competitor is expected; two or more raise AssertionError.
			int count = db.intForQuery("TRecording", "count(*)", whereString, null);

			if (count >= 2)
				throw new AssertionError();
			if (count == 1)
			{
				String sql = "SELECT TRecording._id,TGenerator.nUserPriority"
					+ " FROM TRecording JOIN TGenerator"
					+ " ON TRecording._generatorId=TGenerator._id"
					+ " WHERE " + whereString;
				Cursor cur = db.rawQuery(sql, null);

				long existingRecordingId;
				int existingPri;
				int newPri;
				// No row despite the count means the competitor's generator could not be joined;
				// the transaction is ended unmarked and false returned.
				if ((cur == null) || !cur.moveToFirst())
				{
					Log.d("DEV DEBUG", "tried to fetch generator priority but "
						+ ((cur == null) ? "cursor is null!"
							: "could not cursor.moveToFirst()!"));
					asi.endTransaction();
					return false;
				}

				existingRecordingId = cur.getLong(0);
				existingPri = Generator.resolverPriorityFromUserPriority(cur.getInt(1));
				if (cur.moveToNext())
					throw new AssertionError(); //only one result can return!
				if (r.getGeneratorId() == 0)
					throw new AssertionError();
				// This recording's user priority is read from its generator row, so it must have a
				// generator id.
				newPri = db.intForQuery("TGenerator",
					"nUserPriority", "_id=?",
					new String[] {String.valueOf(r.getGeneratorId()) });
				newPri = Generator.resolverPriorityFromUserPriority(newPri);

				// A lower resolver value wins. On a tie a not yet stored recording (row id 0)
				// wins; a stored one wins only with a higher id: id 50 beats existing 40, id 30
				// loses.
				if (existingPri < newPri)
					r.setRedundantForTime();
				else if (newPri < existingPri)
					r.clearRedundantForTime();
				// equal priorities: the recording with the higher id wins
				else if ((r.dbid() != 0) && (r.dbid() <= existingRecordingId))
					r.setRedundantForTime();
				else
					r.clearRedundantForTime();

				// When this recording wins, a user-created loser is deleted, while other losers
				// keep their row, lose their slots and are flagged redundant; the results of these
				// writes are not checked.
				if (!r.getRedundantForTime())
				{
					Recording rTrash =
						rs.getRecordingById(existingRecordingId);
					// user-created losers are deleted, others are kept
					//	as redundant with their slots released.
					if (rTrash.getUserCreated())
						rs.deleteRecording(rTrash, true);
					else
					{
						rs.releaseSlotsOfRecording(rTrash);
						rTrash.setRedundantForTime();
						rs.upsertRecording(rTrash, doNotExport);
					}
				}
				else
				{
					// A losing recording must already be stored, since its slots are released by
					// its row id.
					if (r.dbid() == 0)
						throw new AssertionError("redundant recording is dbid 0!");
					rs.releaseSlotsOfRecording(r);
				}
			}
			else
				r.clearRedundantForTime();

			// Saved with its final redundancy flag whichever way the comparison went.
			if (rs.upsertRecording(r, doNotExport) <= 0)
				bResult = false;
		}
		Log.i(kMe, String.format("Saved sleep recording %d. Generator %d, Redundant? %s", r.dbid()
				, r.getGeneratorId(), r.getRedundantForTime()));
		// Commits only if the final upsert succeeded.
		if (bResult)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return bResult;
	}

	/**
	 * Sets or clears the alarm flag on each valid generator inside one transaction; the first
	 * failed upsert stops the loop and rolls back all changes. The five methods below follow the
	 * same pattern for other flags.
	 */
	private boolean set_clear_gen_alarm_dirty(boolean bSet)
	{
		boolean bRet = true;
		asi.beginTransaction();
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator it : vGen)
		{
			if (bSet)
				it.setAlarmDirty();
			else
				it.clearAlarmDirty();
			bRet = (asi.genStore().upsertGenerator(it) != 0) ? true : false;
			if (!bRet)
				break;
		}
		if (bRet)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return bRet;
	}

	/**
	 * Same pattern for the goal flag.
	 */
	private boolean set_clear_gen_goal_dirty(boolean bSet)
	{
		boolean bRet = true;
		asi.beginTransaction();
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator it : vGen)
		{
			if (bSet)
				it.setGoalDirty();
			else
				it.clearGoalDirty();
			bRet = (asi.genStore().upsertGenerator(it) != 0) ? true : false;
			if (!bRet)
				break;
		}
		if (bRet)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return bRet;
	}

	/**
	 * Same pattern for the alert flag.
	 */
	private boolean set_clear_gen_alert_dirty(boolean bSet)
	{
		boolean bRet = true;
		asi.beginTransaction();
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator it : vGen)
		{
			if (bSet)
				it.setAlertDirty();
			else
				it.clearAlertDirty();
			bRet = (asi.genStore().upsertGenerator(it) != 0) ? true : false;
			if (!bRet)
				break;
		}
		if (bRet)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return bRet;
	}

	/**
	 * Same pattern for the nap flag.
	 */
	private boolean set_clear_gen_nap_dirty(boolean bSet)
	{
		boolean bRet = true;
		asi.beginTransaction();
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator it : vGen)
		{
			if (bSet)
				it.setNapDirty();
			else
				it.clearNapDirty();
			bRet = (asi.genStore().upsertGenerator(it) != 0) ? true : false;
			if (!bRet)
				break;
		}
		if (bRet)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return bRet;
	}

	/**
	 * Same pattern for the calibration flag.
	 */
	private boolean set_clear_gen_cal_dirty(boolean bSet)
	{
		boolean bRet = true;
		asi.beginTransaction();
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator it : vGen)
		{
			if (bSet)
				it.setCalDirty();
			else
				it.clearCalDirty();
			bRet = (asi.genStore().upsertGenerator(it) != 0) ? true : false;
			if (!bRet)
				break;
		}
		if (bRet)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return bRet;
	}

	/**
	 * Same pattern for the user flag.
	 */
	private boolean set_clear_gen_user_dirty(boolean bSet)
	{
		boolean bRet = true;
		asi.beginTransaction();
		ArrayList<Generator> vGen = validGeneratorVector();
		for (Generator it : vGen)
		{
			if (bSet)
				it.setUserDirty();
			else
				it.clearUserDirty();
			bRet = (asi.genStore().upsertGenerator(it) != 0) ? true : false;
			if (!bRet)
				break;
		}
		if (bRet)
			asi.setTransactionSuccessful();
		asi.endTransaction();
		return bRet;
	}
}
