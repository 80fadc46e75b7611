/*
 * Holds one day's activity totals together with that day's header and goal. Both member objects
 * are created once and reused: reset clears them in place along with every counter, so one
 * instance can be refilled. toString reports only the header's id, user and date plus the activity
 * score.
 */
package com.telnonex.activitystorage;

public class DailyRecord {
	
	public final Goal goal;
	
	private int activityScore;			
	public int totalSteps;				
	public int totalAerobicSteps;
	public double totalCalories;		
	public double totalCaloriesRMR;		
	public double totalDistance;		
	public double totalActiveTime;

	public int minutesActivityHigh;		// # minutes with High activity level
	public int minutesActivityLow;		// # minutes with Low activity level
	public int minutesActivityNo;		// # minutes with No activity level
	public int fiveMinActiveHours;		// # five minute active periods

	public final DailyNightlyHeader header = new DailyNightlyHeader();

	
	public DailyRecord() {
		goal = new Goal();
	}
	
	/**
	 * The header and goal are reset through their own methods rather than replaced, since both
	 * fields are final.
	 */
	public void reset() {
		header.reset();
		goal.reset();

		activityScore = 0;
		activityScoreTotalComponent = 0;
		activityScoreAllDayComponent = 0;
		activityScoreAerobicComponent = 0;
		totalSteps = 0;
		totalAerobicSteps = 0;
		totalCalories = 0;
		totalCaloriesRMR = 0;
		totalDistance = 0;
		totalActiveTime = 0;
		fiveMinActiveHours = 0;
		minutesActivityHigh = 0;
		minutesActivityLow = 0;
		minutesActivityNo = 0;
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getName() + " with: ");
		sb.append("\n\tid = " + header.id);
		sb.append("\n\tuserId = " + header.userId);
		sb.append("\n\tyear = " + header.year);
		sb.append("\n\tmonth = " + header.month);
		sb.append("\n\tday = " + header.day);
		sb.append("\n\tactivityScore = " + activityScore);
		
		return sb.toString();
	}
	
	/**
	 * These score parts have no accessor here, and reset is the only code that touches them.
	 */
	private byte activityScoreTotalComponent;
	private byte activityScoreAllDayComponent;
	private byte activityScoreAerobicComponent;
}
