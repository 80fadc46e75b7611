/*
 * Totals over a run of activity slots, such as steps, distance, calories, seconds and minutes at
 * each activity level, along with the slot array itself.
 */
package com.telnonex.activeband;

public interface ABActivitySlotSummary extends ABSlotSummary {
	public int totalSteps();
	public int totalAerobicSteps();
	public double totalDistanceMeters();
	public double avgSpeedMetersSecond();
	public double totalKiloCalories();
	public double totalKiloCaloriesRMR(); 
	public int totalSecs();
	public ABActivitySlot[] activitySlotArray();

	public int minutesHighActivity();
	public int minutesLowActivity();
	public int minutesNoActivity();
	
}
