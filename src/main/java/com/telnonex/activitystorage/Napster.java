/*
 * Derives an optimum nap length from the user's recent finished sleep recordings and saves it on
 * the default user. The query in napsterRecordings asks for at most 14 recordings and keeps the
 * result only when it has at least 7. The totals from sum_sleep_recordings_to_nightly_rec are
 * turned into per-night averages, then into a ratio that sets a duration between 22 and 30
 * minutes.
 */
package com.telnonex.activitystorage;

import com.telnonex.support.Logger;

import java.util.ArrayList;

class Napster {

	private static Logger log = Logger.getLogger(Napster.class);

	public static void computeAndSaveOptimumNapDuration() {
		log.info("===");
		log.info("Nap:");

		ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
		RecordingCursor cursor = napsterRecordings(asi);
		if (cursor == null) {
			log.info("Not enough sleep recordings to compute optimum duration");
			return;
		}
		int before,after;
		int nRecordings = cursor.getCount();
		// napsterRecordings already rules out fewer than 7, and the query asks for at most 14, so
		// this throws only if the store returns more rows than requested.
		if (nRecordings < 7 || nRecordings > 14) throw new AssertionError();
		NightlyRecord nightlyRecord = new NightlyRecord();
		sum_sleep_recordings_to_nightly_rec(cursor,nightlyRecord);
		cursor.close();
		// Divides by the cursor count, not by the number of rows the loop actually read. Those
		// differ when the loop stopped early at a null recording.
		double avgLightMin = (double) nightlyRecord.totalSecondsLight / nRecordings / 60.0;
		double avgDeepMin  = (double) nightlyRecord.totalSecondsDeep / nRecordings / 60.0;
		double avgTotalSleepMin = (double) nightlyRecord.totalSleepSeconds / nRecordings / 60.0;
		// Example: light 240, deep 120, total 360 min gives 2.0 × 360/420 ≈ 1.714. That is 22 + 4
		// × 1.714 ≈ 28.86 min, or 1731 secs. If deep averages 0, the ratio is Infinity and is
		// capped to 2, unless light is also 0, which gives NaN.
		double napDurationNumber = Math.min(2.0, avgLightMin / avgDeepMin * (avgTotalSleepMin / 420.0));
		napDurationNumber = Math.max(0.0, napDurationNumber);
		int optimumDurationSecs = (int) ((22.0 + 4.0 * napDurationNumber) * 60.0);
		before = optimumDurationSecs;
		log.info("Average Light: %.2f Deep: %.2f Total: %.2f minutes sleep from %d recordings",
				avgLightMin, avgDeepMin, avgTotalSleepMin, nRecordings);
		log.info("Nap Duration Number: %.4f Raw optimum secs: %d (%d min, %d sec)",
				napDurationNumber, before, before/60, before%60);
		// For a number in [0, 2] the formula already gives 1320 to 1800 secs. The clip matters for
		// NaN, which casts to int 0 and is raised to 1320, or 22 minutes.
		optimumDurationSecs = Math.min(30*60, Math.max(22*60, optimumDurationSecs));
		after = optimumDurationSecs;
		log.info("Clipped Optimum secs: %d (%d min, %d sec)",
				after, after/60, after%60);
		// Overwrites only the calculated duration on the default user before upserting. The user's
		// other nap fields stay as they were.
		User user = asi.userStore().defaultUser();
		user.nap().setCalculatedDurationSecs(optimumDurationSecs);
		asi.userStore().upsertUser(user);
	}

	private static RecordingCursor napsterRecordings(ActivityStoreInternal asi) {
		ArrayList<RecordingType> recordingTypes = new ArrayList<RecordingType>(1);
		recordingTypes.add(RecordingType.SLEEP);
		ArrayList<RecordingState> recordingStates = new ArrayList<RecordingState>(1);
		recordingStates.add(RecordingState.FINISHED);
		RecordingCursor cursor = asi.recordingStore().getRecordings(
				recordingTypes, 0L, 0L,
				Integer.MAX_VALUE, 0, false, false,
				new RecordingFetchFlags(4),
				recordingStates, 0L, 0L, true, 14);
		// A null cursor passes through unchanged, and the caller treats it the same as too few
		// recordings.
		if (cursor == null)
			;
		else if (cursor.getCount() < 7) {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}

	private static void sum_sleep_recordings_to_nightly_rec(
			RecordingCursor cursor
			,NightlyRecord nightlyRecord
			)
	{
		RecordingSleep sleepRecord;
		int lightToDeep;
		int deepToLight;
		int awakeToSleep;
		int sleepToAwake;
		int timeToSleepSumSeconds = 0;
		int sumSeconds;
		int totalSleepRecordings = 0;
		// Stops at the end of the cursor or at the first row whose recording is null. The cast
		// assumes every row is a RecordingSleep, which matches the SLEEP-only query.
		while (cursor.moveToNext() && (sleepRecord = (RecordingSleep)cursor.recording()) != null)
		{	
			totalSleepRecordings += 1;
			nightlyRecord.totalSecondsLight = nightlyRecord.totalSecondsLight + sleepRecord.getSecsLight();
			nightlyRecord.totalSecondsDeep = nightlyRecord.totalSecondsDeep + sleepRecord.getSecsDeep();
			nightlyRecord.totalSecondsAwake = nightlyRecord.totalSecondsAwake + sleepRecord.getSecsAwake();
			sumSeconds = sleepRecord.getTimeToSleep();
			timeToSleepSumSeconds = timeToSleepSumSeconds + sumSeconds;
			deepToLight = sleepRecord.getDeepToLight();
			nightlyRecord.deepToLightTransitions = nightlyRecord.deepToLightTransitions + deepToLight;
			lightToDeep = sleepRecord.getLightToDeep();
			nightlyRecord.lightToDeepTransitions = nightlyRecord.lightToDeepTransitions + lightToDeep;
			sleepToAwake = sleepRecord.getSleepToAwake();
			nightlyRecord.sleepToAwakeTransitions = nightlyRecord.sleepToAwakeTransitions + sleepToAwake;
			awakeToSleep = sleepRecord.getAwakeToSleep();
			nightlyRecord.awakeToSleepTransitions = nightlyRecord.awakeToSleepTransitions + awakeToSleep;
		}
		nightlyRecord.totalSleepRecordings = totalSleepRecordings;
		// Counts light plus deep only, so awake time is kept apart from total sleep.
		nightlyRecord.totalSleepSeconds = nightlyRecord.totalSecondsDeep + nightlyRecord.totalSecondsLight;
		// Uses integer division, so the fraction is dropped; for example, 1000 secs over 3
		// recordings gives 333.
		nightlyRecord.averageTimeToSleepSeconds = 
				(totalSleepRecordings == 0 ? 
						0 : timeToSleepSumSeconds / totalSleepRecordings);
	}

}
