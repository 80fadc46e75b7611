/*
 * Writes the three exports as CSV text into the shared buffer of DatabaseExporter. Each export
 * method takes the records from the matching base-class helper, then adds a header row and one
 * line per record. Each block is separated from earlier output by a blank line, and exportAll runs
 * sleep, activity and workouts in that order. Static formatters, used under locks, turn times,
 * offsets and numbers into text.
 */
package com.telnonex.activitystorage;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseExporterCSV extends DatabaseExporter {

	private static final ExtendedSDF sdf;

	private static final NumberFormat nf;

	private static final Pattern patternQuote;

	static {
		// Shared static formatter; time_as_str holds its lock while changing its zone and
		// formatting.
		sdf = new ExtendedSDF("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Uses US digits with no grouping and at most two fraction digits, so 1234.567 prints as
		// 1234.57.
		nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
		patternQuote = Pattern.compile("\"");
	}

	public DatabaseExporterCSV(ActivityStoreInternal asi) {
		super(asi);
	}

	public DatabaseExporter exportSleep() {
		NightlyRecord rec;
		ArrayList<NightlyRecord> vec = get_sleep_recordings_to_export_();

		// Null or empty results write nothing, not even the header row.
		if (vec != null && vec.size() != 0) {
			Iterator<NightlyRecord> it;

			// Every earlier block ends with its own newline, so this adds one blank line between
			// blocks.
			if (m_str.length() > 0) {
				m_str.append('\n');
			}

			m_str.append("\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\",\"Time To Sleep Secs\",\"Total Sleep Secs\",\"Light Sleep Secs\",\"Deep Sleep Secs\",\"Awake Secs\"\n");

			for (it = vec.iterator(); it.hasNext();) {
				rec = it.next();
				m_str.append(time_as_str(rec.header.dayStartGmtSecs, rec.header.offsetFromGmtSecsStart));
				m_str.append(',');
				// Offsets are in seconds, and dividing by 3600 gives hours, so 19800 prints as
				// 5.5.
				m_str.append((float) rec.header.offsetFromGmtSecsStart / 3600.f);
				m_str.append(',');

				m_str.append(time_as_str(rec.header.dayEndGmtSecs, rec.header.offsetFromGmtSecsEnd));
				m_str.append(',');
				m_str.append((float) rec.header.offsetFromGmtSecsEnd / 3600.f);
				m_str.append(',');

				// These counts use Java's default formatting, not nf.
				m_str.append(rec.averageTimeToSleepSeconds);
				m_str.append(',');
				m_str.append(rec.totalSleepSeconds);
				m_str.append(',');
				m_str.append(rec.totalSecondsLight);
				m_str.append(',');
				m_str.append(rec.totalSecondsDeep);
				m_str.append(',');
				m_str.append(rec.totalSecondsAwake);
				m_str.append('\n');
			}
		}

		return this;
	}

	public DatabaseExporter exportActivity() {
		DailyRecord rec;
		ArrayList<DailyRecord> vec = get_activity_to_export_();

		if (vec != null && vec.size() != 0) {
			Iterator<DailyRecord> it;

			if (m_str.length() > 0) {
				m_str.append('\n');
			}

			m_str.append("\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\",\"Steps\",\"Aerobic Steps\",\"Distance Meters\",\"Active Calories\",\"BMR Calories\",\"Active Seconds\"\n");

			for (it = vec.iterator(); it.hasNext();) {
				rec = it.next();

				m_str.append(time_as_str(rec.header.dayStartGmtSecs, rec.header.offsetFromGmtSecsStart));
				m_str.append(',');
				m_str.append((float) rec.header.offsetFromGmtSecsStart / 3600.f);
				m_str.append(',');
				m_str.append(time_as_str(rec.header.dayEndGmtSecs, rec.header.offsetFromGmtSecsEnd));
				m_str.append(',');
				m_str.append((float) rec.header.offsetFromGmtSecsEnd / 3600.f);
				m_str.append(',');
				m_str.append(rec.totalSteps);
				m_str.append(',');
				m_str.append(rec.totalAerobicSteps);
				m_str.append(',');
				// Distance and active time are appended as raw doubles with every digit Java
				// prints, while calories go through nf.
				m_str.append(rec.totalDistance);
				m_str.append(',');
				m_str.append(num_as_str(rec.totalCalories));
				m_str.append(',');
				m_str.append(num_as_str(rec.totalCaloriesRMR));
				m_str.append(',');
				m_str.append(rec.totalActiveTime);
				m_str.append('\n');
			}
		}

		return this;
	}

	public DatabaseExporter exportWorkouts() {
		Recording rec;
		double dist;
		ArrayList<Recording> vec = get_workout_recordings_to_export_();

		if (vec != null && vec.size() != 0) {
			Iterator<Recording> it;

			if (m_str.length() > 0) {
				m_str.append('\n');
			}

			m_str.append("\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\",\"Name\",\"Steps\",\"Distance Meters\",Calories\n");

			for (it = vec.iterator(); it.hasNext();) {
				rec = it.next();
				// Only timed recordings are expected here, matching the helper's query, and any
				// other type throws.
				if (rec.getType() != RecordingType.TIMED) {
					throw new AssertionError();
				}

				RecordingTimed rt = (RecordingTimed) rec;
				// A calibrated distance of 0 means there is none, so the raw distance is written
				// instead.
				dist = (rt.getCalibratedDistanceM() == 0) ? rt.getDistanceM() : rt.getCalibratedDistanceM();

				m_str.append(time_as_str(rt.getTimestampStart(), rt.utOffsetStart()));
				m_str.append(',');
				m_str.append((float) rt.utOffsetStart() / 3600.f);
				m_str.append(',');
				m_str.append(time_as_str(rt.getTimestampEnd(), rt.utOffsetEnd()));
				m_str.append(',');
				m_str.append((float) rt.utOffsetEnd() / 3600.f);
				m_str.append(',');
				// The name is the only quoted field, since it is free text that may hold commas or
				// quotes.
				m_str.append(escape_and_quote(rt.getName()));
				m_str.append(',');
				m_str.append(rt.getSteps());
				m_str.append(',');
				m_str.append(dist);
				m_str.append(',');
				m_str.append(num_as_str(rt.getKcals()));
				m_str.append('\n');
			}
		}

		return this;
	}

	public DatabaseExporter exportAll() {
		exportSleep();
		exportActivity();
		exportWorkouts();
		return this;
	}

	/**
	 * Doubles each quote and wraps the result, so a"b becomes "a""b". A null name gives an empty,
	 * unquoted field.
	 */
	private static String escape_and_quote(String str) {
		String ret;
		if (str == null) {
			ret = "";
		} else {
			Matcher m = patternQuote.matcher(str);
			ret = "\"" + m.replaceAll("\"\"") + "\"";
		}
		return ret;
	}
	
	private static String num_as_str(double value) {
		// NumberFormat is not thread-safe, so the shared instance is used under its own lock.
		synchronized (nf) {
			return nf.format(value);
		}
	}
	
	/**
	 * The zone is built from the record's own offset, converted from seconds to milliseconds, so
	 * the printed wall time is local to where the data was recorded. Setting the zone and
	 * formatting must stay in one synchronized block.
	 */
	private static String time_as_str(long timeSeconds, int offset) {
		Date date = new Date(timeSeconds * 1000);
		synchronized (sdf) {
			sdf.setTimeZone(new SimpleTimeZone(offset * 1000, ""));
			return sdf.format(date);
		}
	}
	
	// sets the zone on the calendar only, leaving the formatter's other state untouched
	private static class ExtendedSDF extends SimpleDateFormat {

		public ExtendedSDF(String format, Locale locale) {
			super(format, locale);
		}

		@Override
		public void setTimeZone(TimeZone tz) {
			calendar.setTimeZone(tz);
		}
	}
}
