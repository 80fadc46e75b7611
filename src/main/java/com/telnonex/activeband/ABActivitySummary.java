/*
 * Activity totals for a date range: steps, distance, active time and calories, plus the user's
 * goal and progress toward it. It can also be cut into fixed-length slots.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.*;

public interface ABActivitySummary {
	public ABTimeMode timeMode();
	public int startDateGMT();
	public int endDateGMT();
	public int bandTimeZone();
	public int bandTimeZoneEnd();
	public int totalSteps();
	public int totalAerobicSteps();
	public double totalDistanceMeters();
	public int totalFiveMinuteActiveHours();
	public int totalActiveTimeSecs();
	/**kcals burned above rmr**/
	public double totalKiloCalories();
	/**total kcals burned, proportion above RMR considered active kcalories**/
	public double totalKiloCaloriesRMR();
	
	public ABGoalType userGoalType();
	public int userGoalThreshold();
	public int aerobicStepsGoal();
	public double percentGoalCompleted();
	
	public int activityMinutesHigh();
	public int activityMinutesLow();

	/**
	 * The slot length is given in seconds, and the result is a slot summary whose
	 * activitySlotArray holds the individual slots.
	 */
	public ABActivitySlotSummary slotSummaryUsingSecondsPerSlot(int secondsPerSlot);
}
