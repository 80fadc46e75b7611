/*
 * Builds exports of sleep, activity and workout data from an activity store through a fluent
 * interface. The constructor fills three date ranges from the earliest and latest matching
 * database rows. Callers may narrow these ranges with the start and end setters, and subclasses
 * then call the get_..._to_export_ helpers to turn each range into record lists and write them
 * into m_str. One error code is shared by every step: once it is not NOERR, the date setters stop
 * changing anything and the helpers return null, until clear restores the defaults and recomputes
 * the ranges.
 */
package com.telnonex.activitystorage;

import com.telnonex.types.FPError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class DatabaseExporter {

	protected ActivityStoreInternal m_asi;
	/**
	 * Each range is inclusive at both ends, and a helper exports nothing when its start is after
	 * its end.
	 */
	protected Calendar 	m_dateSS, m_dateSE, 			// slots date range
						m_dateWS, m_dateWE, 			// workouts date range
						m_dateZS, m_dateZE;				// sleep date range
	protected StringBuilder m_str;
	/**
	 * Set by the helpers and read through ok and errorCode.
	 */
	protected FPError m_nError; 
	protected int m_nFlags;
	
	protected static final int kExcludeEmpties = 0x00000001;
	protected static final int kTimeModeHybrid = 0x00000002; 
	/**
	 * Mask that timeModeHybrid, timeModeBLT and timeModeHLT clear before setting their own bit.
	 */
	protected static final int kTimeModeBits = 0x00000006;
	protected static final int kTimeModeBLT = 0x00000004;
	protected static final int kTimeModeHLT = 0x00000008;

	public DatabaseExporter(ActivityStoreInternal asi) {
		m_dateSS = Calendar.getInstance();
		m_dateSE = Calendar.getInstance();
		m_dateWS = Calendar.getInstance();
		m_dateWE = Calendar.getInstance();
		m_dateZS = Calendar.getInstance();
		m_dateZE = Calendar.getInstance();
		m_str = new StringBuilder();
		m_asi = asi;
		m_nError = FPError.NOERR;
		// Flags start at zero as a field default, so only the hybrid bit is set when
		// reset_date_ranges reads the time mode just below.
		m_nFlags |= kTimeModeHybrid;
		reset_date_ranges();
	}
	
	public abstract DatabaseExporter exportSleep();
	
	public abstract DatabaseExporter exportActivity();
	
	public abstract DatabaseExporter exportWorkouts();
	
	public abstract DatabaseExporter exportAll();
	
	public DatabaseExporter startDateSlots(int iYear, int iMonth, int iDayOfMonth) {
		// iMonth is one-based while GregorianCalendar months are zero-based, so month 1 becomes 0.
		// Start setters use local midnight, and the matching end setters use 23:59:59 of the same
		// day.
		return startDateSlots(new GregorianCalendar(iYear, iMonth - 1, iDayOfMonth, 0, 0));
	}

	public DatabaseExporter startDateSlots(Calendar cal) {
		// The caller's Calendar is assigned by reference, so later changes the caller makes to it
		// move this range.
		if (ok()) m_dateSS = cal;
		return this;
	}

	public DatabaseExporter endDateSlots(int iYear, int iMonth, int iDayOfMonth) {
		return endDateSlots(new GregorianCalendar(iYear, iMonth - 1, iDayOfMonth, 23, 59, 59));
	}

	public DatabaseExporter endDateSlots(Calendar cal) {
		if (ok()) m_dateSE = cal;
		return this;
	}

	public DatabaseExporter startDateWorkouts(int iYear, int iMonth, int iDayOfMonth) {
		return startDateWorkouts(new GregorianCalendar(iYear, iMonth - 1, iDayOfMonth, 0, 0));
	}

	public DatabaseExporter startDateWorkouts(Calendar cal) {
		if (ok()) m_dateWS = cal;
		return this;
	}

	public DatabaseExporter endDateWorkouts(int iYear, int iMonth, int iDayOfMonth) {
		return endDateWorkouts(new GregorianCalendar(iYear, iMonth - 1, iDayOfMonth, 23, 59, 59));
	}

	public DatabaseExporter endDateWorkouts(Calendar cal) {
		if (ok()) m_dateWE = cal;
		return this;
	}

	public DatabaseExporter startDateSleep(int iYear, int iMonth, int iDayOfMonth) {
		return startDateSleep(new GregorianCalendar(iYear, iMonth - 1, iDayOfMonth, 0, 0));
	}

	public DatabaseExporter startDateSleep(Calendar cal) {
		if (ok()) m_dateZS = cal;
		return this;
	}

	public DatabaseExporter endDateSleep(int iYear, int iMonth, int iDayOfMonth) {
		return endDateSleep(new GregorianCalendar(iYear, iMonth - 1, iDayOfMonth, 23, 59, 59));
	}

	public DatabaseExporter endDateSleep(Calendar cal) {
		if (ok()) m_dateZE = cal;
		return this;	
	}

	public DatabaseExporter startDateAll(Calendar cal) {
		// Converts back to a one-based month before delegating, so only the date of cal is used
		// and its time of day is dropped.
		return startDateAll(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public DatabaseExporter startDateAll(int iYear, int iMonth, int iDayOfMonth) {
		// All three ranges get the same day, and each setter still checks ok on its own.
		startDateSlots(iYear, iMonth, iDayOfMonth);
		startDateWorkouts(iYear, iMonth, iDayOfMonth);
		startDateSleep(iYear, iMonth, iDayOfMonth);
		return this;
	}

	public DatabaseExporter endDateAll(Calendar cal) {
		return endDateAll(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)); 
	}
	
	public DatabaseExporter endDateAll(int iYear, int iMonth, int iDayOfMonth) {
		endDateSlots(iYear, iMonth, iDayOfMonth);
		endDateWorkouts(iYear, iMonth, iDayOfMonth);
		endDateSleep(iYear, iMonth, iDayOfMonth);
		return this;
	}

	public DatabaseExporter includeEmptyDays() {
		// Sets the bit that want_empties_ tests.
		m_nFlags |= kExcludeEmpties;
		return this;
	}

	public DatabaseExporter excludeEmptyDays() {
		m_nFlags &= ~kExcludeEmpties;
		return this;
	}

	public DatabaseExporter timeModeHybrid() {
		m_nFlags &= ~kTimeModeBits;
		m_nFlags |= kTimeModeHybrid;
		return this;
	}

	public DatabaseExporter timeModeBLT() {
		m_nFlags &= ~kTimeModeBits;
		m_nFlags |= kTimeModeBLT;
		return this;
	}

	public DatabaseExporter timeModeHLT() {
		m_nFlags &= ~kTimeModeBits;
		m_nFlags |= kTimeModeHLT;
		return this;
	}

	/**
	 * Holds the text of every export run since the last clear.
	 */
	public String getResult() {
		return m_str.toString();
	}

	public boolean ok() {
		return m_nError == FPError.NOERR;
	}

	public FPError errorCode() {
		return m_nError;
	}

	/**
	 * Restores the error, flags and text to their starting state and recomputes all ranges from
	 * the database. It returns true because reset_date_ranges always does.
	 */
	public boolean clear() {
		m_nError = FPError.NOERR;
		m_nFlags = kTimeModeHybrid;
		m_str.setLength(0);
		return reset_date_ranges();
	}
	
	/**
	 * Derives default ranges from the data: finished, non-deleted sleep recordings give the sleep
	 * range, finished timed recordings give the workout range, and non-redundant monitor slots
	 * give the slot range. When a query yields 0, that end falls back to previousMidnight of the
	 * current time at the host GMT offset.
	 */
	private boolean reset_date_ranges() {
		int nTimestamp;
		String WHERE;
		String[] WHERE_ARGS;
		ActivityDatabase db;

		db = m_asi.db();

		WHERE = "eType=? AND eState=? AND eDeleteState=?";
		WHERE_ARGS = new String[] {String.valueOf(RecordingType.SLEEP.value()), String.valueOf(RecordingState.FINISHED.value()), "0"};
		
		// Recording times are rounded with previousMidnight at offset 0, unlike the slot range
		// below, which first adds a local offset.
		nTimestamp = db.intForQuery("TRecording", "min(tTimeBLTStart)", WHERE, WHERE_ARGS);
		if (nTimestamp == 0) {
			nTimestamp = Time.previousMidnight((int)Time.time(), Time.hostGmtOffset());
			((Calendar)m_dateZS).setTimeInMillis((long)nTimestamp * 1000);			
		}
		else {
			nTimestamp = Time.previousMidnight(nTimestamp, 0);
			((Calendar)m_dateZS).setTimeInMillis((long)nTimestamp * 1000);
		}
		
		nTimestamp = db.intForQuery("TRecording", "max(tTimeBLTEnd)", WHERE, WHERE_ARGS);
		if (nTimestamp == 0) {
			nTimestamp = Time.previousMidnight((int)Time.time(), Time.hostGmtOffset());
			m_dateZE.setTimeInMillis((long)nTimestamp * 1000);			
		}
		else {
			nTimestamp = Time.previousMidnight(nTimestamp, 0);
			m_dateZE.setTimeInMillis((long)nTimestamp * 1000);
			// bump up one day, we're going for end of will-be-next-day
			m_dateZE.add(GregorianCalendar.DAY_OF_YEAR, 1);
		}
		
		WHERE = "eType=? AND eState=? AND eDeleteState=?";
		WHERE_ARGS = new String[] {String.valueOf(RecordingType.TIMED.value()), String.valueOf(RecordingState.FINISHED.value()), "0"};

		nTimestamp = db.intForQuery("TRecording", "min(tTimeBLTStart)", WHERE, WHERE_ARGS);
		if (nTimestamp == 0) {
			nTimestamp = Time.previousMidnight((int)Time.time(), Time.hostGmtOffset());
			(m_dateWS).setTimeInMillis((long)nTimestamp * 1000);
		}
		else {
			nTimestamp = Time.previousMidnight(nTimestamp, 0);
			(m_dateWS).setTimeInMillis((long)nTimestamp * 1000);			
		}

		nTimestamp = db.intForQuery("TRecording", "max(tTimeBLTEnd)", WHERE, WHERE_ARGS);
		if (nTimestamp == 0) {
			nTimestamp = Time.previousMidnight((int)Time.time(), Time.hostGmtOffset());
			m_dateWE.setTimeInMillis((long)nTimestamp * 1000);
		}
		else {
			nTimestamp = Time.previousMidnight(nTimestamp, 0);
			m_dateWE.setTimeInMillis((long)nTimestamp * 1000);			
			// bump up one day, we're going for end of will-be-next-day
			m_dateWE.add(GregorianCalendar.DAY_OF_YEAR, 1);
		}
	
		// Slot timestamps get a local offset before rounding. They take the host offset in HLT
		// mode, or in hybrid mode when the slot falls today, and otherwise the offset of the
		// nearest slot.
		WHERE = "eSlotType=? AND bRedundantForTime=0";
		WHERE_ARGS = new String[] {String.valueOf(SlotType.MONITOR.value())};
		
		nTimestamp = db.intForQuery("TSlot", "min(tTimestamp)", WHERE, WHERE_ARGS);
		if (nTimestamp == 0) {
			nTimestamp = Time.previousMidnight((int)Time.time(), Time.hostGmtOffset());
			(m_dateSS).setTimeInMillis((long)nTimestamp * 1000);
		}
		else {
			if (time_mode_HLT_() || (timeIsToday(nTimestamp) && time_mode_hybrid_() == true))
				nTimestamp += Time.hostGmtOffset();
			else
				nTimestamp += m_asi.gmtFromSlotClosestToTime(nTimestamp, false);

			// Rounded to midnight, as the day loop steps whole days up to the last slot's time.
			nTimestamp = Time.previousMidnight(nTimestamp, 0);
			(m_dateSS).setTimeInMillis((long)nTimestamp * 1000);
		}

		nTimestamp = db.intForQuery("TSlot", "max(tTimestamp)", WHERE, WHERE_ARGS);
		if (nTimestamp == 0) {
			nTimestamp = Time.previousMidnight((int)Time.time(), Time.hostGmtOffset());
			(m_dateSE).setTimeInMillis((long)nTimestamp * 1000);
		}
		else {
			// Unlike the start, this value is not rounded, so the end lies at or after its day's
			// midnight and the inclusive day loop reaches that day.
			if (time_mode_HLT_() || (timeIsToday(nTimestamp) && time_mode_hybrid_() == true))
				nTimestamp += Time.hostGmtOffset();
			else
				nTimestamp += m_asi.gmtFromSlotClosestToTime(nTimestamp, false);

			(m_dateSE).setTimeInMillis((long)nTimestamp * 1000);
		}

		return true;
	}

	/**
	 * Reads the timestamp in the JVM default zone and compares its era, year, month and day with
	 * the current date.
	 */
	private boolean timeIsToday(int nTimestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)nTimestamp * 1000);
		return calIsToday(cal);
	}
	
	private boolean calIsToday(Calendar calIn) {
		Calendar cal = Calendar.getInstance();
		return 	(calIn.get(Calendar.ERA) == cal.get(Calendar.ERA)
				&& calIn.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
				&& calIn.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
				&& calIn.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH));
	}
	
	protected boolean slot_range_ok_() {
		return (m_dateSS.compareTo(m_dateSE) <= 0);
	}

	protected boolean workout_range_ok_() {
		return (m_dateWS.compareTo(m_dateWE) <= 0);
	}
	
	protected boolean sleep_range_ok_() {
		return (m_dateZS.compareTo(m_dateZE) <= 0);
	}

	protected boolean want_empties_() {
		return (m_nFlags & kExcludeEmpties) != 0;
	}
	
	protected boolean time_mode_hybrid_() {
		return (m_nFlags & kTimeModeHybrid) != 0;
	}

	protected boolean time_mode_BLT_() {
		return (m_nFlags & kTimeModeBLT) != 0;
	}
	
	protected boolean time_mode_HLT_() {
		return (m_nFlags & kTimeModeHLT) != 0;
	}
	
	/**
	 * Returns null when an error is already set, when the range is empty, or when the store
	 * returns no cursor. The last case also sets DB_ERROR.
	 */
	protected ArrayList<Recording> get_workout_recordings_to_export_() {
		RecordingCursor recCursor;
		long lStartSecs, lEndSecs;

		recCursor = null;

		if (ok() && m_dateWS.compareTo(m_dateWE) <= 0) {
			ArrayList<RecordingType> types = new ArrayList<RecordingType>(1);
			types.add(RecordingType.TIMED);
			lStartSecs = m_dateWS.getTimeInMillis() / 1000;
			lEndSecs = m_dateWE.getTimeInMillis() / 1000;
			recCursor = m_asi.recordingStore().getRecordings(types, lStartSecs, lEndSecs);
			if (recCursor == null) {
				m_nError = FPError.DB_ERROR;
			}
		}

		return (recCursor != null) ? recCursor.vector() : null;		
	}

	protected ArrayList<NightlyRecord> get_sleep_recordings_to_export_() {
		Recording rec;
		SingleNightly recNight;
		RecordingCursor recCursor;
		long lStartSecs, lEndSecs;
		ArrayList<NightlyRecord> ret;

		ret = null;
		
		// Both sleep and nap recordings are read from the sleep range.
		if (ok() && m_dateZS.compareTo(m_dateZE) <= 0) {
			ArrayList<RecordingType> types = new ArrayList<RecordingType>(2);
			types.add(RecordingType.SLEEP);
			types.add(RecordingType.NAP);
			lStartSecs = m_dateZS.getTimeInMillis() / 1000L;
			lEndSecs = m_dateZE.getTimeInMillis() / 1000L;
			if ((recCursor = m_asi.recordingStore().getRecordings(types, lStartSecs, lEndSecs)) != null) {
				ret = new ArrayList<NightlyRecord>();
				while (recCursor.moveToNext()) {
					rec = recCursor.recording();
					// A missing or bad recording ends the loop but keeps the records already
					// built. A nightly whose make fails is skipped without changing the error
					// code.
					if (rec == null || rec.ok() == false) {
						break;
					}
					else {
						recNight = SingleNightly.create(m_asi);
						NightlyRecord recOut = new NightlyRecord();
						if (recNight.make(rec, recOut) == FPError.NOERR) {
							ret.add(recOut);
						}
					}
				}
			}
			else {
				m_nError = FPError.DB_ERROR;
			}
		}

		return ret;
	}

	protected ArrayList<DailyRecord>  get_activity_to_export_() {
		SingleDaily recDaily;
		DailyRecord rec;
		ArrayList<DailyRecord> ret;
		TimeMode timeMode;
		// The day loops step a copy, so the slot range and a caller's own Calendar stay as set.
		Calendar day = (Calendar) m_dateSS.clone();
		
		// Produces one record per calendar day from the slot start through the slot end,
		// inclusive.
		if (ok() && m_dateSS.compareTo(m_dateSE) <= 0) {
			ret = new ArrayList<DailyRecord>();
			if (time_mode_hybrid_() == true) {
				// With the start at one day's midnight and the end at the next day's last slot,
				// the loop runs twice, advancing one day each pass until the day is past m_dateSE.
				while (day.compareTo(m_dateSE) <= 0) {
					rec = new DailyRecord();
					
					// today uses host local time, earlier days use band local time
					if (calIsToday(day)) {
						// The Calendar month is zero-based, so one is added before it reaches
						// SingleDaily.
						recDaily = SingleDaily.create(m_asi, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), TimeMode.HLT);
						m_nError = recDaily.make(rec);
					}
					else {
						recDaily = SingleDaily.create(m_asi, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), TimeMode.BLT);
						m_nError = recDaily.make(rec);
					}
					
					// The first failing day stops the loop. m_nError keeps that code, the list
					// built so far is still returned, and later export calls then see ok as false.
					if (m_nError != FPError.NOERR) {
						break;
					}
					else {
						ret.add(rec);
						day.add(Calendar.DAY_OF_YEAR, 1);
					}										
				}
			}
			else {									
				// Any mode other than hybrid or BLT is treated as HLT here.
				timeMode = time_mode_BLT_() ? TimeMode.BLT : TimeMode.HLT; 
				
				while (day.compareTo(m_dateSE) <= 0) {
					rec = new DailyRecord();
					recDaily = SingleDaily.create(m_asi, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), timeMode);
					m_nError = recDaily.make(rec);

					if (m_nError != FPError.NOERR) {
						break;
					}
					else {
						ret.add(rec);
						day.add(Calendar.DAY_OF_YEAR, 1);
					}										
				}
			}
		}		
		else {
			ret = null;
		}
		
		return ret;
	}

}
