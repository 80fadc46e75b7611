/*
 * Holds four public, mutable int day totals, with no validation.
 */
package com.telnonex.types;

public class RestoreTodayData {
	public int totalDaySteps; 
	public int totalDayDistanceM; 
	public int totalDayCalories;
	public int totalDaySleepMins;
}
