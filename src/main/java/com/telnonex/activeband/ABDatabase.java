package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.*;
import com.telnonex.bandito.ABDatabaseImpl;

/**
 * Entry point for stored band data; the static factories return instances from ABDatabaseImpl.
 */
public abstract class ABDatabase {
	/**
	 * Opens or creates a database. Calculating summaries and walking record lists can be expensive so best to retain returned instance.
	 * @param path to the database
	 * @return the database object
	 */
	public static ABDatabase database(String path){return ABDatabaseImpl.database(path, true, false);}
	/**
	 * Returns the shared instance from ABDatabaseImpl rather than opening a path.
	 */
	public static ABDatabase database(){return ABDatabaseImpl.getSingleton();}


	/**
	 * The first three flags choose which data kinds go into the export and includeEmptyDays keeps
	 * days without data; nPastDays bounds the export to that many past days, -1 for no limit.
	 */
	public abstract String exportCSVFile(boolean includeSleep, boolean includeSteps, boolean includeWorkouts, boolean includeEmptyDays, int nPastDays);
	
	public abstract String databaseName();

	/**
	 * Gets user info, goal, height, weight, first name, email, etc.
	 * @return ABUserConfig instance which is configuration info about the user
	 */
	public abstract ABUserConfig userConfig();

	/**
	 * Sets user info, goal, height, weight, first name, email, etc.
	 * @param newUserConfig user config data
	 * @return result Success or FailUserConfig
	 */
	public abstract ABResult setUserConfig(ABUserConfig newUserConfig);

	/**
	 * Get the time of the last successful sync.
	 * @return time in milliseconds since Jan 1, 1970
	 */
	public abstract long lastSuccessfulSyncTime();

	/**
	 * Get summary info for recorded time samples.
	 * @param date1GMT range start date
	 * @param date2GMT range end date
	 * @param dateType used for determining midnight, used rarely in query for cases of DST shifts; pass ABDefs.ABTimeModeGMT as last parameter for GMT zero offset
	 * @return an {@link ABSleepSummary} object with recordings sorted in descending order within the time range
	 */
	public abstract ABSleepSummary sleepSummaryForDates(ABDate date1GMT, ABDate date2GMT, ABTimeMode dateType, ABNapInclusionType includeNaps);

	/**
	 * Get summary info for recorded sleep samples.
	 * @param year local year value
	 * @param month local month value
	 * @param day local day value
	 * @param dateType used for determining midnight, used rarely in query for cases of DST shifts; pass ABDefs.ABTimeModeGMT as last parameter for GMT zero offset
	 * @return an {@link ABSleepSummary} object with recordings sorted in descending order within the day
	 */
	public abstract ABSleepSummary sleepSummaryForYearMonthDay(int year, int month, int day, ABTimeMode dateType);
	/**
	 * Same as the four-argument form, with the caller choosing whether naps count.
	 */
	public abstract ABSleepSummary sleepSummaryForYearMonthDay(int year, int month, int day, ABTimeMode dateType, ABNapInclusionType includeNaps);

	/**
	 * Get indexed {@link ABSleepRecording}
	 * @param index array index
	 * @param includeNaps optionally include abbreviated short sleep recordings if database training stage produced them
	 * @return ABSleepRecording at the specified index
	 */
	public abstract ABSleepRecording sleepRecordingForIndexIncludeNaps(int index, ABNapInclusionType includeNaps);

	/** 
	 * Get {@link ABSleepRecording} list for queried date range
	 * @param rangeGMT range start and end dates GMT
	 * @param includeNaps optionally include abbreviated short sleep recordings if database training stage produced them
	 * @return ABSleepRecording sorted array of sleep recordings within the specified date range
	 */
	public abstract ABSleepRecording[] sleepRecordingsForRangeIncludeNaps(ABRange rangeGMT, ABNapInclusionType includeNaps);

	/**
	 * Count of sleep recordings.
	 * @param includeNaps optionally include abbreviated short sleep recordings if database training stage produced them
	 * @return sleep recording count
	 */
	public abstract int sleepRecordingCountIncludeNaps(ABNapInclusionType includeNaps);
	
	/**
	 * Counts only recordings at least minDurationSecs long, so 3600 counts sleeps of one hour or
	 * more.
	 */
	public abstract int sleepRecordingCountOfMinimumDuration(int minDurationSecs);
	

	/**
	 * Get summary info for recorded time samples.
	 * @param date1GMT range start date
	 * @param date2GMT range end date
	 * @param dateType used for determining midnight, used rarely in query for cases of DST shifts; pass ABDefs.ABTimeModeGMT as last parameter for GMT zero offset
	 * @return an {@link ABActivitySummary} object with recordings sorted in descending order within the range
	 * */
	public abstract ABActivitySummary activitySummaryForDates(ABDate date1GMT, ABDate date2GMT, ABTimeMode dateType);

	/**
	 * Get summary info for recorded activity samples.
	 * @param year local time year of day value
	 * @param month local time month value
	 * @param day local time day value
	 * @param dateType used for determining midnight, used rarely in query for cases of DST shifts; pass ABDefs.ABTimeModeGMT as last parameter for GMT zero offset
	 * @return an {@link ABActivitySummary} object with recordings sorted in descending order within the day
	 * */
	public abstract ABActivitySummary activitySummaryForYearMonthDay(int year, int month, int day, ABTimeMode dateType);

	public abstract ABHeartRateSummary heartRateSummaryForYearMonthDay(int year, int month, int day, ABTimeMode dateType);

	public abstract ABWeightSummary weightSummaryForYearMonthDay(int year, int month, int day, ABTimeMode dateType);

	/**
	 * Single numeric result for the datum picked by the selector, so one query returns one value.
	 */
	public abstract double singleDatumQuery(ABSingleDatumSelector datumSelector);

	public abstract ABRecording recordingRecForId(long id);

	/**
	 * These date getters fill the caller's ABDate in place and report through ABResult whether any
	 * record was found.
	 */
	public abstract 	ABResult mostRecentSleepDate(ABDate date, ABTimeMode dateType);
	public abstract 	ABResult mostRecentSleepDate(ABDate date, ABTimeMode dateType, ABNapInclusionType includeNaps);
	public abstract 	ABResult oldestSleepDate(ABDate date, ABTimeMode dateType);
	
	public abstract ABResult oldestSleepDate(ABDate date, ABTimeMode dateType, ABNapInclusionType includeNaps);
	public abstract ABResult mostRecentActivityDate(ABDate date, ABTimeMode dateType);
	public abstract 	ABResult oldestActivityDate(ABDate date, ABTimeMode dateType);

	public abstract ABResult deleteUserHeartRateMeasurement(ABHeartRate heartRateRec);
	public abstract ABResult deleteUserWeightMeasurement(ABWeight weightRec);
	public abstract ABHeartRate[] getUserHeartRateEntries();
	public abstract ABHeartRate[] getUserHeartRateEntriesFromDateToDate(int startDate, int endDate);
	public abstract ABWeight[] getUserWeightEntries();
	public abstract ABWeight[] getUserWeightEntriesFromDateToDate(int startDate, int endDate);
	public abstract ABResult saveUserHeartRateMeasurement(ABHeartRate heartRateRec, ABLocation bodyLoc);
	public abstract ABResult saveUserWeightMeasurement(ABWeight weightRec, ABLocation bodyLoc);
	public abstract int workoutRecordingCount();
	public abstract ABResult autoNameNewWorkoutRecordings(boolean enable);
	public abstract ABResult autoNameNewWorkoutRecordings(boolean enable, String prefix);
	public abstract ABResult reset();
	public abstract ABResult deleteRecording(long recordingId);
	/**
	 * The end date is exclusive, so start Monday and end Tuesday covers only Monday.
	 */
	public abstract 	ABResult rollupActivityFromStartDateToEndDateExclusive(ABDate start, ABDate end, ABActivityRollup rollupSpec);
	public abstract 	ABResult rollupSleepFromStartDateToEndDateExclusive(ABDate start, ABDate end, ABNapInclusionType napInclusion, ABSleepRollup rollupSpec);
	public abstract ABWorkoutRecording[] workoutRecordingsForRange(ABRange rangeSpec);
	public abstract boolean isUsingDefaultCalibration();
	public abstract ABResult markForCalibrationRecordingWithId(long id, int actualDistanceMeters);
	public abstract boolean isMarkedForCalibrationRecordingWithId(long id);
	public abstract ABResult resetUserCalibration();
	public abstract ABWorkoutRecording workoutRecordingForIndex(int i);
	public abstract ABResult setRecordingName(String name, long id);
	public abstract ABResult setHeartRateForStartOfRecording(ABHeartRate heartRateRec, long id);
	public abstract ABResult setHeartRateForEndOfRecording(ABHeartRate heartRateRec, long id);
	
	/**
	 * Factories that build records but do not store them; use the save methods to persist them.
	 */
	public abstract ABHeartRate heartRateWithValue(int beatsPerMinute, int timeStamp, int tzOffset);
	/**
	 * This overload passes only beats per minute; it takes no timestamp or time-zone offset.
	 */
	public abstract ABHeartRate heartRateWithValue(int beatsPerMinute);
	public abstract ABWeight weightWithValue(double kg, int timeStamp, int tzOffset);
	public abstract ABWeight weightWithValue(double kg);
	/**
	 * Step rate per minute that the sleep-stop step threshold is measured in, stored with the
	 * database.
	 */
	public abstract void setSleepStopStepThreshold(int threshStepsPerMinute);
	public abstract int sleepStopStepThreshold();
	
	public abstract ABExportedData getDataExport();
	public abstract ABResult deleteDevice(ABDevice devRec);
	public abstract ABResult saveDevice(ABDevice devRec);
	public abstract ABDevice[] deviceListSortedBy(ABDeviceSortType sortField, boolean sortIsAscending);
	public abstract ABDevice deviceForSerial(String serial);

	/**
	 * With enable set, new devices are named automatically, the second overload also giving the
	 * name format (ignored when null); false leaves the setting unchanged.
	 */
	public abstract ABResult autoNameNewABDevices(boolean enable);
	public abstract ABResult autoNameNewABDevices(boolean enable, String prefix);
	
	public abstract int[] getActiveAlertTimes(int startDate, int endDate);

	/**
	 * With createRecording set, a timed recording is also made and returned in
	 * outRecording[0].
	 */
	public abstract ABResult manuallyEnterSteps(int numSteps, int startTime, int stopTime, int utcOffsetSeconds, ABLocation location, boolean createRecording, ABWorkoutRecording[] outRecording);
	public abstract ABResult manuallyEnterSleep(int startTime, int stopTime, int utcOffsetSeconds, ABLocation location, ABSleepRecording[] outRecording);
	
	/**
	 * outRecording[0] receives the new recording; the times are band-local epoch seconds, with no
	 * time-zone offsets.
	 */
	public abstract ABResult createSleepRecording(ABSleepRecording[] outRecording, int startDateBltSec, int endDateBltSec);
	/**
	 * Start and end are UTC epoch seconds, each with its own time-zone offset in seconds, so a
	 * recording may span a change of offset.
	 */
	public abstract ABResult createSleepRecording(ABSleepRecording[] outRecording, int startDateUtc, int startTimeZoneOffset, int endDateUtc, int endTimeZoneOffset);
	public abstract ABResult changeSleepRecordingTimes(ABSleepRecording recordingToChange, int startDateUtc, int startTimeZoneOffset, int endDateUtc, int endTimeZoneOffset, ABSleepRecording[] outRecording);
	/**
	 * Returns the time of each occurrence of the marker between startDate and endDate.
	 */
	public abstract int[] getTimesOfMarker(ABMarker marker, int startDate, int endDate);
	public abstract ABMarkerTime[] getMarkersWithTime(ABMarker[] markers2return, int startDate, int endDate);

	public abstract ABWirelessDevice emulatedLocalBand();
	public abstract void setHardwarePersonality(int platform,int brand,int model,int kind,byte[] data);
}
