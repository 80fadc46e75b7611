/*
 * Carries one night's sleep totals together with a date and user header. Its public counters are
 * filled directly by callers such as Napster. reset clears the header and every field, while
 * toString prints only the header and the sleep score.
 */
package com.telnonex.activitystorage;

public class NightlyRecord
{
	/**
	 * Final, so reset clears the same header object in place instead of replacing it.
	 */
	public final DailyNightlyHeader header = new DailyNightlyHeader();
	private int sleepScore;
	private byte sleepScoreTotalComponent;
	private byte sleepScoreQualityComponent;
	private byte sleepScoreRatioComponent;
	public int totalSleepSeconds;
	public int totalSecondsLight;
	public int totalSecondsDeep;
	public int totalSecondsAwake;
	public int sleepGoalSeconds;
	public int totalSleepRecordings;
	public int deepToLightTransitions;
	public int lightToDeepTransitions;
	public int sleepToAwakeTransitions;
	public int awakeToSleepTransitions;
	public int averageTimeToSleepSeconds;

	@Override public String toString()
	{
		StringBuilder s = new StringBuilder(getClass().getName() + " with: ");
		s.append("\n\tid = " + header.id);
		s.append("\n\tuserId = " + header.userId);
		s.append("\n\tyear = " + (int) header.year);
		s.append("\n\tmonth = " + (int) header.month);
		s.append("\n\tday = " + (int) header.day);
		s.append("\n\tsleepScore = " + sleepScore);
		return s.toString();
	}
	public void reset()
	{
		header.reset();
		sleepScore = 0;
		sleepScoreTotalComponent = 0;
		sleepScoreQualityComponent = 0;
		sleepScoreRatioComponent = 0;
		totalSleepSeconds = 0;
		totalSecondsLight = 0;
		totalSecondsDeep = 0;
		totalSecondsAwake = 0;
		sleepGoalSeconds = 0;
		totalSleepRecordings = 0;
		deepToLightTransitions = 0;
		lightToDeepTransitions = 0;
		sleepToAwakeTransitions = 0;
		awakeToSleepTransitions = 0;
		averageTimeToSleepSeconds = 0;
	}
}
