/*
 * Builds FPSleepData for date ranges by asking the band database for a sleep rollup and then
 * deriving the percentages. Sleep ranges come from the oldest and newest sleep dates, with naps
 * excluded and dates in host-local time.
 */
package com.telnonex.coach.stats;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.batman.BATUtilityBelt;

import java.util.Calendar;
import java.util.Date;

public class FPSleepDataFactory extends FPBAbstractDataFactory {
	
	/**
	 * Returns null when the database reports no OK result, which hasData relies on.
	 */
	private Date dateOfFirstSleep(){
		ABDatabase db = ABDatabase.database();
		ABDefs.ABDate abDate = new ABDefs.ABDate();
		ABDefs.ABResult result = db.oldestSleepDate(abDate, ABDefs.ABTimeMode.HOST_LOCAL, ABDefs.ABNapInclusionType.NO);
		return (result == ABDefs.ABResult.OK ? toDate(abDate) : null);
	}
	
	private Date dateOfLastSleep(){
		ABDatabase db = ABDatabase.database();
		ABDefs.ABDate abDate = new ABDefs.ABDate();
		ABDefs.ABResult result = db.mostRecentSleepDate(abDate, ABDefs.ABTimeMode.HOST_LOCAL, ABDefs.ABNapInclusionType.NO);
		return (result == ABDefs.ABResult.OK ? toDate(abDate) : null);
	}
	
	@Override
	protected FPAbstractData dataForAllDaysInternal() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateOfLastSleep());
		// The rollup end date is exclusive, so the day after the last sleep is added to include
		// that sleep.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		return getDataFor(dateOfFirstSleep(), cal.getTime());
	}
	
	@Override
	public boolean hasData() {
		return dateOfFirstSleep() != null;
	}
	
	@Override
	public boolean hasDataForToday() {
		return BATUtilityBelt.isSameDay(dateOfLastSleep(), new Date());
	}
	
	@Override
	public int daysWithData(){
		ABDatabase db = ABDatabase.database();
		ABDefs.ABDate outDate = new ABDefs.ABDate();
		db.oldestSleepDate(outDate, ABDefs.ABTimeMode.HOST_LOCAL, ABDefs.ABNapInclusionType.NO);
		return BATUtilityBelt.daysBetween(toDate(outDate), new Date());
	}
	
	/**
	 * Sets the calendar to midnight and moves it one day ahead.
	 */
	@Override
	protected void initCalendarDayStart(Calendar cal){
		BATUtilityBelt.initCalendarTime(cal, 0, 0, 0);
		cal.add(Calendar.DAY_OF_YEAR, 1); 
	}

	@Override
	protected final FPAbstractData getDataFor(Date start, Date end) { 
		ABDatabase db = ABDatabase.database();
		FPConcreteSleepData result = new FPConcreteSleepData();
		db.rollupSleepFromStartDateToEndDateExclusive(toABDate(start), toABDate(end), ABDefs.ABNapInclusionType.NO, result);
		//Compute percentage and efficiency
		if(result.inBedTotal > 0) result.sleepEfficiency = (int) (result.sleepTotal * 100L / result.inBedTotal); 
		if(result.inBedAvg > 0) result.averageSleepEfficiency = result.sleepAvg * 100 / result.inBedAvg;
		int denom = result.deepTotal + result.lightTotal;
		// Deep share of the staged sleep (deep plus light), unlike the average ratio below, which
		// divides by total sleep.
		if(denom > 0) result.deepSleepRatio = (int) (result.deepTotal * 100L / denom);
		if(result.sleepTotal > 0) result.averageDeepSleepRatio = (int) (result.deepTotal * 100L / result.sleepTotal);
		int sleepGoalSecsDay = db.userConfig().goal().sleepSecs();
		if(sleepGoalSecsDay > 0 && result.daysWithData > 0){
			// With 3 days, a 28800 daily goal and 72000 total sleep, the result is 72000*100/86400
			// = 83.
			result.sleepGoalPercentage = (int) (result.sleepTotal * 100L / ((long) result.daysWithData * sleepGoalSecsDay));
			result.averageSleepGoalPercentage = result.sleepAvg * 100 / sleepGoalSecsDay;
			result.minSleepGoalPercentage = result.sleepMin * 100 / sleepGoalSecsDay;
			result.maxSleepGoalPercentage = result.sleepMax * 100 / sleepGoalSecsDay;
		}
		return result;
	}
}
