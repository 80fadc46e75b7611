/*
 * Creates user-entered activity in the activity store: a timed recording filled with ten-second
 * step slots, step totals spread over one-minute monitor slots, and a sleep recording with a fixed
 * five-stage profile. Each public method rounds the period down to its slot size and takes new
 * unique ids from the first USER generator. It writes its slots and recordings inside a
 * transaction of the ActivityStoreInternal, then upserts the generator so the advanced id counter
 * is stored. Steps are split evenly across slots, and the remainder adds one step to slots spaced
 * at regular intervals. Each slot's distance, active time and calories come from the user's motion
 * calibration.
 */
package com.telnonex.bandito;

import com.telnonex.activitystorage.ActType;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.AerobicStepsMarker;
import com.telnonex.activitystorage.DailyNightlyCache;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.GenType;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.MarkerType;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingCalState;
import com.telnonex.activitystorage.RecordingSleep;
import com.telnonex.activitystorage.RecordingState;
import com.telnonex.activitystorage.RecordingStore;
import com.telnonex.activitystorage.RecordingTimed;
import com.telnonex.activitystorage.SlotAct;
import com.telnonex.activitystorage.SlotCursor;
import com.telnonex.activitystorage.SlotMark;
import com.telnonex.activitystorage.SlotMon;
import com.telnonex.activitystorage.SlotRec;
import com.telnonex.activitystorage.SlotSleep;
import com.telnonex.activitystorage.SlotStore;
import com.telnonex.activitystorage.SlotType;
import com.telnonex.activitystorage.Time;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.calibration.MotionCalibration;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ABCalibrator;
import com.telnonex.types.FPError;
import com.telnonex.types.FPException;
import com.telnonex.types.SleepType;

import java.util.ArrayList;

class ManualMaker
{
	private static final Logger log = Logger.getLogger(ManualMaker.class);

	/* ********************************************************************************** */
	
	private DataAccessManager dam;
	/**
	 * Supplies the generator, slot and recording stores and owns the transaction; every write here
	 * goes through it.
	 */
	private ActivityStoreInternal asi;
	
	public ManualMaker(DataAccessManager dam, ActivityStoreInternal asi)
	{
		this.dam = dam;
		this.asi = asi;
	}
	
	/**
	 * Builds a DataAccessManager over the same store, so both fields refer to one
	 * ActivityStoreInternal.
	 */
	public ManualMaker(ActivityStoreInternal asi)
	{
		this(new DataAccessManager(asi), asi);
	}
	
	/* ********************************************************************************** */
	
	@SuppressWarnings("null")
	public Recording makeTimedRecording(int startTime, int offset, int endTime, ActivityLocation location, int steps)
			throws FPException
	{
		// Returns the closed timed recording or throws FPException; ret is set only once every
		// write has succeeded, just before the commit.
		Recording ret = null;
		boolean inTransaction = false;
		
		// Both ends are rounded down to a multiple of ten seconds, so 125 to 187 becomes 120 to
		// 180, which gives six slots.
		startTime -= startTime % 10;
		endTime -= endTime % 10;
		
		int nSlots = (endTime - startTime) / 10;
		// an empty period is rejected below as a parameter error
		int stepsPerSlot = nSlots != 0 ? steps / nSlots : 0;

		try
		{
			if (steps == 0 || startTime == endTime) throw new FPException(FPError.PARAM_ERR);
			// A reversed period, or more than 255 steps per slot, is refused; these throws happen
			// inside the try, so they are logged and rethrown while no transaction is open.
			if (endTime < startTime || stepsPerSlot > 255) throw new FPException(FPError.PARAM_ERR);
	
			// Manual data is attributed to the first generator of type USER; if it is absent or
			// not ok, that counts as a database error.
			Generator genUser = asi.genStore().getFirstOfType(GenType.USER);
			if (genUser == null || !genUser.ok()) throw new FPException(FPError.DB_ERROR);
	
			// if any ten sec slots here, abort!
			if (manual_recording_slots_between(genUser, startTime, endTime)) throw new FPException(FPError.OVERLAPPING);
	
			MotionCalibration cal = ABCalibrator.getMotionCalibrationForUser(asi);
			if (cal == null) throw new FPException(FPError.DB_ERROR);
	
			long genId = genUser.dbid();
			int genPriority = genUser.priority();
	
			RecordingStore rs = asi.recordingStore();
			SlotStore ss = asi.slotStore();
			
			// We wrap this set of insertions so they happen together.
			
			SlotMark smStart = new SlotMark();
			smStart.setGeneratorId(genId);
			smStart.setTimestamp(startTime);
			smStart.setUtOffset(offset);
			smStart.setLocation(location);
			smStart.setUserGeneratorPriority(genPriority);
			smStart.setMarkerType(MarkerType.STOP_WATCH_START);
			// The marker takes a fresh id from the generator counter, and the recording reuses
			// that same id.
			smStart.setUniqueId(genUser.incAndGetLastRecId());
			
			// The transaction opens only after all read-only checks, so earlier failures leave
			// nothing to roll back; the flag tells the finally block whether endTransaction is
			// still owed.
			asi.beginTransaction();
			inTransaction = true;
				
			if (ss.upsertSlot(smStart) <= 0) throw new FPException(FPError.DB_ERROR);
	
			RecordingTimed recTimed = new RecordingTimed();
			recTimed.setGeneratorId(genId);
			recTimed.setTimestampStart(startTime);
			recTimed.setUtOffsetStart(offset);
			recTimed.setUniqueId(smStart.getUniqueId());
			recTimed.setLocation(location);
			recTimed.setState(RecordingState.IN_PROGRESS);
			recTimed.setManuallyCreated();
	
			// The recording is upserted before any slot so that its dbid exists and can be set on
			// every step slot.
			if (rs.upsertRecording(recTimed) <= 0) throw new FPException(FPError.DB_ERROR);
			long recordingId = recTimed.dbid();
				
			// extra is the remainder of steps over slots, and extraIntervals is the spacing, in
			// slots, between slots that carry one more step; 20 steps in six slots give
			// stepsPerSlot 3, extra 2 and extraIntervals 3.
			int extra = steps % nSlots, extraIntervals = 0;
			if (extra != 0) extraIntervals = nSlots / extra;
				
			int slotTime = startTime;
			// With fewer steps than slots, only extra slots are written, one step each; 4 steps in
			// six slots land at offsets 0, 10, 20 and 30 seconds.
			if (stepsPerSlot == 0)
			{
				// put one step in each of $extra slots
				SlotRec slotRec = new SlotRec();
				slotRec.setGeneratorId(genUser.dbid());
				slotRec.setUtOffset(offset);
				slotRec.setLocation(location);
				slotRec.setUserGeneratorPriority(genUser.priority());
				slotRec.setRecordingId(recordingId);
				slotRec.setActivityType(ActType.RUNNING);
	
				fake_up_slot_act_stuff(1, cal, slotRec);
	
				while (extra-- > 0)
				{
					SlotRec slotIns = new SlotRec(slotRec);
					slotIns.setUniqueId(genUser.incAndGetLastRecId());
					slotIns.setTimestamp(slotTime);
	
					// extra times extraIntervals never exceeds nSlots, so no slot can reach
					// endTime.
					if (slotTime >= endTime) throw new AssertionError();

					if (ss.upsertSlot(slotIns) <= 0) throw new FPException(FPError.DB_ERROR);
					
					slotTime += extraIntervals * 10;
				}
			} else
			{
				SlotRec slotRec = new SlotRec();
				slotRec.setGeneratorId(genUser.dbid());
				slotRec.setUtOffset(offset);
				slotRec.setLocation(location);
				slotRec.setUserGeneratorPriority(genUser.priority());
				slotRec.setRecordingId(recordingId);
				slotRec.setActivityType(ActType.RUNNING);
	
				fake_up_slot_act_stuff(stepsPerSlot, cal, slotRec);
	
				// This prototype holds one more step and is used for the slots that take the
				// remainder.
				SlotRec slotRecExtra = new SlotRec(slotRec);
				fake_up_slot_act_stuff(stepsPerSlot + 1, cal, slotRecExtra);
	
				int afterMinute = 0;
				int nextExtra = extraIntervals;
				
				for (int index=0;index<nSlots;index++)
				{
					// nextExtra counts down from extraIntervals, and the slot where it reaches
					// zero takes the extra step; with extraIntervals 3 that is indices 2 and 5, so
					// 20 steps become 3, 3, 4, 3, 3, 4. nextExtra is zero only when extraIntervals
					// is zero, which happens only when extra is zero.
					if (extra == 0 || nextExtra == 0 || --nextExtra != 0)
					{
						// no or not time for any extra steps
						SlotRec slotIns = new SlotRec(slotRec);
						slotIns.setUniqueId(genUser.incAndGetLastRecId());
						slotIns.setTimestamp(slotTime);
	
						afterMinute += slotIns.steps();

						if (ss.upsertSlot(slotIns) <= 0) throw new FPException(FPError.DB_ERROR);
					} else
					{
						// have asked for extra intervals, and the interval is due
						SlotRec slotIns = new SlotRec(slotRecExtra);
						slotIns.setUniqueId(genUser.incAndGetLastRecId());
						slotIns.setTimestamp(slotTime);
	
						afterMinute += slotIns.steps();

						if (ss.upsertSlot(slotIns) <= 0) throw new FPException(FPError.DB_ERROR);
	
						extra--;
						nextExtra = extraIntervals;
					}
	
					slotTime += 10;
	
					// When the loop ends, slotTime will equal endTime
				}
				// Because extraIntervals is nSlots / extra, extra full countdowns fit inside
				// nSlots, so every extra step has been placed by now.
				if (extra != 0) throw new AssertionError();
			}

			// snapshot the recording
			if (!recTimed.snapshot()) throw new FPException(FPError.DB_ERROR);

			// close the recording
			if (!recTimed.close(asi, endTime - 1, offset, recTimed.getDistanceM(), recTimed.getActiveTime(), recTimed.getSteps(), false, RecordingCalState.UNDEFINED))
				throw new FPException(FPError.DB_ERROR);
			
			// The close above uses endTime - 1, which keeps the end inside the last slot, and
			// takes the totals read from the recording after its snapshot; the data access manager
			// then saves the finished recording.
			if (!dam.saveRecording(recTimed)) throw new FPException(FPError.DB_ERROR);
			
			// Upserting the generator stores the id counter advanced by every incAndGetLastRecId
			// call, inside the same transaction.
			if (asi.genStore().upsertGenerator(genUser) <= 0)
				throw new FPException(FPError.DB_ERROR);

			ret = recTimed;
			
			TimePeriod p = new TimePeriod(startTime, endTime);
			
			// The cached daily figures for the period are cleared while the transaction is still
			// open.
			DailyNightlyCache.dailyCache.clear(asi, p);
			
			// The flag is cleared before committing so that the finally block does not end the
			// transaction a second time.
			inTransaction = false;
			asi.setTransactionSuccessful();
			asi.endTransaction();
			
		}
		catch (FPException e)
		{
			log.error("Manual steps create failed with %s", e.err);
			log.error("Trace follows", e);
			
			throw e;
		}
		finally
		{
			// This is also reached on AssertionError or any other unchecked failure, so the
			// transaction is ended without being marked successful.
			if (inTransaction) asi.endTransaction();
		}
		return ret;
	}

	public boolean makeSteps(int startTime, int offset, int endTime, ActivityLocation location, int steps)
			throws FPException
	{
		// Returns true when there is nothing to write or all writes committed. Returns false for
		// invalid input, a missing generator or calibration, or a caught database error; no error
		// detail reaches the caller.
		boolean ret;

		// Both ends are rounded to whole minutes, one monitor slot per minute; 10 to 190 becomes 0
		// to 180, which gives three slots.
		startTime -= startTime % 60;
		endTime -= endTime % 60;

		int nSlots = (endTime - startTime) / 60;
		// an empty period needs no slots and is handled below
		int stepsPerSlot = nSlots != 0 ? steps / nSlots : 0;
		TimePeriod p = new TimePeriod(startTime, endTime);
		
		// Zero steps, or a period under one minute after rounding, counts as success with no
		// writes.
		if (steps == 0 || endTime == startTime) ret = true;
		else if (endTime < startTime || stepsPerSlot > 255) ret = false;
		else
		{
			try
			{
				Generator genUser = asi.genStore().getFirstOfType(GenType.USER);
				if (genUser == null || !genUser.ok()) return false;
		
				MotionCalibration cal = ABCalibrator.getMotionCalibrationForUser(asi);
				if (cal == null) return false;
		
				// The remainder is spread as in makeTimedRecording, but in 60-second steps; 200
				// steps over three minutes give 66 per slot, extra 2 and extraIntervals 1, so the
				// slots hold 67, 67 and 66.
				int extra = steps % nSlots, extraIntervals = 0;
				if (extra != 0) extraIntervals = nSlots / extra;
		
				long genId = genUser.dbid();
				int genPriority = genUser.priority();
		
				SlotStore ss = asi.slotStore();
		
				int slotTime = startTime;
				if (stepsPerSlot == 0)
				{
					// put one step in each of $extra slots
					SlotMon slotProto = new SlotMon();
					slotProto.setGeneratorId(genUser.dbid());
					slotProto.setUtOffset(offset);
					slotProto.setLocation(location);
					slotProto.setUserGeneratorPriority(genUser.priority());
					slotProto.setActivityType(ActType.WALKING);
		
					fake_up_slot_act_stuff(1, cal, slotProto);
		
					// The transaction and bulk insert mode start only after the prototypes are
					// built; the two lookups above return false without opening anything.
					asi.beginTransaction();
					asi.beginBulkInsertMode();
		
					while (extra-- > 0)
					{
						SlotMon slotIns = new SlotMon(slotProto);
						slotIns.setUniqueId(genUser.incAndGetLastRecId());
						slotIns.setTimestamp(slotTime);
		
						if (ss.upsertSlot(slotIns) <= 0)
							throw new FPException(FPError.DB_ERROR);
		
						slotTime += extraIntervals * 60;
					}
				} else
				{
					SlotMon slotProto = new SlotMon();
					slotProto.setGeneratorId(genUser.dbid());
					slotProto.setUtOffset(offset);
					slotProto.setLocation(location);
					slotProto.setUserGeneratorPriority(genUser.priority());
					slotProto.setActivityType(ActType.WALKING);
		
					fake_up_slot_act_stuff(stepsPerSlot, cal, slotProto);
		
					SlotMon slotProtoExtra = new SlotMon(slotProto);
					fake_up_slot_act_stuff(stepsPerSlot + 1, cal, slotProtoExtra);
		
					asi.beginTransaction();
					asi.beginBulkInsertMode();
					int nextExtra = extraIntervals;
		
					for (int index=0;index<nSlots;index++)
					{
						long pk;
		
						if (extra == 0 || nextExtra == 0 || --nextExtra != 0)
						{
							// no or not time for any extra steps
							SlotMon slotIns = new SlotMon(slotProto);
							slotIns.setUniqueId(genUser.incAndGetLastRecId());
							slotIns.setTimestamp(slotTime);
		
							pk = ss.upsertSlot(slotIns);
							if (pk <= 0) throw new FPException(FPError.DB_ERROR);
						} else
						{
							// have asked for extra intervals, and the interval is due
							SlotMon slotIns = new SlotMon(slotProtoExtra);
							slotIns.setUniqueId(genUser.incAndGetLastRecId());
							slotIns.setTimestamp(slotTime);
		
							pk = ss.upsertSlot(slotIns);
							if (pk <= 0) throw new FPException(FPError.DB_ERROR);
		
							extra--;
							nextExtra = extraIntervals;
						}
		
						slotTime += 60;
		
						// When the loop ends, slotTime will equal endTime
					}
					if (extra != 0)
						throw new AssertionError();
				}

				// After all slots are written, the generator is saved to store its counter and
				// bulk mode is ended. Conflicts among monitor slots in the period are then
				// resolved and AerobicStepsMarker processes the period for this generator, all
				// before the commit.
				if (asi.genStore().upsertGenerator(genUser) <= 0)
					throw new FPException(FPError.DB_ERROR);
		
				if (!asi.endBulkInsertMode())
					throw new FPException(FPError.DB_ERROR);
		
				if (!dam.conflictResolveMonitorSlotTimeRange(p))
					throw new FPException(FPError.DB_ERROR);
		
				if (!AerobicStepsMarker.processPeriod(asi, p, genUser.dbid()))
					throw new FPException(FPError.DB_ERROR);
		
				asi.setTransactionSuccessful();
				asi.endTransaction();
				// The notification is sent only when the period ends today or later.
				ret = true;
		
				// today's totals changed, let everyone know
				if (Time.timeInOrAfterToday(endTime))
					DataAccessManager.notify_world_todays_cumulative_totals_have_changed();
				
			}
			catch (FPException e)
			{
				// A database failure is logged and the transaction is ended without being marked
				// successful; the method then reports false instead of rethrowing.
				log.error("Manual steps create failed with %s", e.err);
				log.error("Trace follows", e);

				// not trying to return an error back to the caller
				asi.endTransaction();
				ret = false;
			}
			
			// The daily cache for the period is cleared both after success and after a caught
			// failure.
			DailyNightlyCache.dailyCache.clear(asi, p);
		}


		return ret;
	}


	public RecordingSleep makeSleepRecording(int startTime, int offsetStart, int endTime, int offsetEnd, ActivityLocation location)
			throws FPException
	{
		// set internal time points to multiples of five minutes
		
		startTime -= startTime % 300;
		// Both ends are rounded down to five minutes, and at least 30 minutes must remain; 0 to
		// 1799 becomes 0 to 1500 and is refused.
		endTime -= endTime % 300;
		
		if (endTime <= startTime || endTime - startTime < 1800)
			throw new FPException(FPError.PARAM_ERR);
		
		Generator genUser = asi.genStore().getFirstOfType(GenType.USER);
		if (genUser == null || !genUser.ok()) throw new FPException(FPError.DB_ERROR);
		
		// The recording takes one unique id, and each of the five slots takes another, all from
		// the same generator counter.
		RecordingSleep pNew = new RecordingSleep(genUser.dbid(), genUser.incAndGetLastRecId(), location, startTime, offsetStart, endTime, offsetEnd);
		if (pNew == null || !pNew.ok()) throw new AssertionError();
		
		pNew.setState(RecordingState.FINISHED);
		pNew.setManuallyCreated();
			
		try
		{
			// Failures above are thrown without logging or a transaction; from here on, every
			// FPException is logged, ends the transaction and is rethrown.
			asi.beginTransaction();
			
			if (!dam.saveRecording(pNew)) throw new FPException(FPError.DB_ERROR);
			
			// The recording is saved before the slots so that its dbid can be set on them; if
			// saving marks it redundant for its time, the whole transaction is abandoned with
			// OVERLAPPING.
			if (pNew.getRedundantForTime())
			{
				log.error("A manual sleep recording here would be redundant for time! Ouch!");
				throw new FPException(FPError.OVERLAPPING);
			}
			
			// awake, light, deep, light, awake: half of the remaining time is deep sleep
			int spare = (endTime - startTime) - 600;
			// spare is the time left after two five-minute awake stages; 1800 seconds give spare
			// 1200, deepSleep 600 and shallowSleep 300, so the stages start at 0, 300, 600, 1200
			// and 1500. Since start and end are multiples of 300, the last awake stage always
			// begins 300 seconds before endTime.
			int deepSleep = spare / 2;
			int shallowSleep = (spare - deepSleep) / 2;
			
			SlotSleep firstAwake = new SlotSleep();
			firstAwake.setTimestamp(startTime);
			firstAwake.setGeneratorId(genUser.dbid());
			firstAwake.setUniqueId(genUser.incAndGetLastRecId());
			firstAwake.setUtOffset(offsetStart);
			firstAwake.setLocation(location);
			firstAwake.setUserGeneratorPriority(genUser.priority());
			firstAwake.setSleepType(SleepType.AWAKE);
			firstAwake.setRecordingId(pNew.dbid());
			
			// Each later stage is copied from the one before, keeping generator, offset, location
			// and recording id, and moved forward by the previous stage's length.
			SlotSleep firstLight = new SlotSleep(firstAwake);
			firstLight.setTimestamp(firstLight.getTimestamp() + 300L);
			firstLight.setUniqueId(genUser.incAndGetLastRecId());
			firstLight.setSleepType(SleepType.LIGHT);
			
			SlotSleep deep = new SlotSleep(firstLight);
			deep.setTimestamp(deep.getTimestamp() + shallowSleep);
			deep.setUniqueId(genUser.incAndGetLastRecId());
			deep.setSleepType(SleepType.DEEP);
			
			SlotSleep lastLight = new SlotSleep(deep);
			lastLight.setTimestamp(lastLight.getTimestamp() + deepSleep );
			lastLight.setUniqueId(genUser.incAndGetLastRecId());
			lastLight.setSleepType(SleepType.LIGHT);
			
			SlotSleep lastAwake = new SlotSleep(lastLight);
			lastAwake.setTimestamp(lastAwake.getTimestamp() + shallowSleep);
			lastAwake.setUniqueId(genUser.incAndGetLastRecId());
			lastAwake.setSleepType(SleepType.AWAKE);
			
			// put all the slots we just made in the database
			
			SlotStore ss = asi.slotStore();
			// Because of short-circuit evaluation, the first failing upsert skips the rest and
			// throws.
			if (ss.upsertSlot(firstAwake) <= 0 ||
				ss.upsertSlot(firstLight) <= 0 ||
				ss.upsertSlot(deep) <= 0 ||
				ss.upsertSlot(lastLight) <= 0 ||
				ss.upsertSlot(lastAwake) <= 0)
			{
				throw new FPException(FPError.DB_ERROR);
			}

			// The recording is synced to the stored slots and upserted again, then the generator
			// is saved to store the ids used.
			if (!pNew.syncSlotsToRecording()) throw new FPException(FPError.DB_ERROR);
			
			if (asi.recordingStore().upsertRecording(pNew) <= 0)
				throw new FPException(FPError.DB_ERROR);
			
			if (asi.genStore().upsertGenerator(genUser) <= 0)
				throw new FPException(FPError.DB_ERROR);
			
			asi.setTransactionSuccessful();
			asi.endTransaction();
			
			TimePeriod period = new TimePeriod(startTime, endTime);
			
			// The nightly cache is cleared, after the commit.
			DailyNightlyCache.nightlyCache.clear(asi, period);

			// today's totals changed, let everyone know
			
			if (Time.timeInOrAfterToday(endTime)) DataAccessManager.notify_world_todays_cumulative_totals_have_changed();
			
			return pNew;
			
		}
		catch (FPException e)
		{
			log.error("User recording create failed with %s", e.err);
			log.error("Trace follows", e);
			
			asi.endTransaction();
			throw e;
		}

	}
	
	/**
	 * Reports whether the slot store holds any ten-second slots for this generator between start
	 * and end; makeTimedRecording uses it to refuse overlaps. A null cursor is a database error.
	 */
	private boolean manual_recording_slots_between(Generator genUser, int start, int end)
			throws FPException
	{
		boolean ret;
		ArrayList<SlotType> types = new ArrayList<SlotType>(1);
		types.add(SlotType.TEN_SEC);
		
		SlotCursor c = asi.slotStore().getSlots(types, start, end, false, true, genUser.dbid());

		if (c == null) throw new FPException(FPError.DB_ERROR);

		ret = c.getCount() > 0;

		return ret;
	}

	/**
	 * Sets an activity slot's steps, distance, active time and calories from a step count, the
	 * slot's own duration and the user's calibration.
	 */
	private void fake_up_slot_act_stuff(int steps, MotionCalibration cal, SlotAct slot)
	{
		/*  Calculate things based on steps ..
		 */

		int stepsPerMinute = steps * 60 / slot.duration();

		// slow cadence uses a fixed step interval, fast cadence is capped at 200 steps per minute
		int strideIntervalMS;
		// For 20 steps in a 10-second slot, stepsPerMinute is 120 and the interval is 60000 / 120
		// = 500 ms; at 300 steps per minute it stays at 300 ms.
		if (stepsPerMinute < 90) strideIntervalMS = 670;
		else strideIntervalMS = 60000 / Math.min(stepsPerMinute, 200);

		double strideCm = cal.getStrideCm(strideIntervalMS);
		// The distance is rounded to the nearest centimetre before converting to metres.
		double distanceM = Math.round(steps * strideCm) / 100.0;
		// Active time is the step count times the interval, capped at the slot length and rounded
		// to the nearest second; 20 steps at 500 ms give 10 s, and 1 step at 670 ms gives 1 s.
		int activeTimeMs = strideIntervalMS * steps;
		if (activeTimeMs > slot.duration() * 1000) activeTimeMs = slot.duration() * 1000;
		int activeTimeS = (activeTimeMs + 500) / 1000;
		double kCals = cal.getCalories(distanceM, activeTimeS);
		// The calibration's calorie figure is divided by 1000 before it is stored as kcals.
		kCals /= 1000.0;
		
		slot.setDistanceM(distanceM);
		slot.setSteps(steps);
		slot.setKcals(kCals);
		slot.setActiveTime(activeTimeS);
	}

}
