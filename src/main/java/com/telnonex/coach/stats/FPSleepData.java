/*
 * Read-only sleep statistics gathered over a date range: totals, averages and extremes for sleep,
 * time in bed, awake time and each sleep stage. The same interface also carries percentages
 * derived from those figures, which FPSleepDataFactory fills in.
 */
package com.telnonex.coach.stats;

public interface FPSleepData extends FPAbstractData{
	
	public int getSleepTotal();
	public int getSleepAvg();
	public int getSleepMin();
	public int getSleepMax();
	public int getInBedTotal();
	public int getInBedAvg();
	public int getInBedMin();
	public int getInBedMax();
	public int getAwakeTotal();
	public int getAwakeAvg();
	public int getDeepTotal();
	public int getDeepAvg();
	public int getLightTotal();
	public int getLightAvg();
	public int getRemTotal();
	public int getRemAvg();
	public int getTimeToSleepAvg();
	public int getTimeToSleepMin();
	public int getTimeToSleepMax();
	/**
	 * Sleep total as a percentage of the daily goal multiplied by the days with data.
	 */
	public int getSleepGoalPercentage();
	public int getMinSleepGoalPercentage();
	public int getMaxSleepGoalPercentage();
	public int getAverageSleepGoalPercentage();
	/**
	 * Sleep total as a percentage of in-bed total.
	 */
	public int getSleepEfficiency();
	public int getAverageSleepEfficiency();
	public int getDeepSleepRatio();
	public int getAverageDeepSleepRatio();
	/**
	 * The sleep tips score this value after subtracting one.
	 */
	public int getSleepToAwakeTransitions();

}
