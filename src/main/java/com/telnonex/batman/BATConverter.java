/*
 * Unit conversion factors as float constants, plus static helpers that turn Unix epoch seconds
 * into an age in whole years and back using the default-zone Calendar, and format seconds as
 * hours:minutes. No state is shared, and each age method reads the current clock on its own.
 */
package com.telnonex.batman;

import java.util.Calendar;

public final class BATConverter {

	public static final float KM_TO_MILES     = 0.621371f;
	public static final float MILES_TO_KM     = 1.609340f;
	public static final float METERS_TO_MILES = 0.0006213728f;
	
	public static final float POUNDS_TO_KILOS = 0.453592f;
	public static final float KILOS_TO_POUNDS = 2.204630f;
	public static final float CM_TO_INCHES = 0.393701f;
	public static final float INCHES_TO_CM = 2.54f;
	
	public static final float MILES_TO_METERS = 1609.34f;
	
	/**
	 * Subtracts calendar years, then takes one off if this year's birthday has not come yet.
	 * Example: year difference 24, same month, born on the 10th, today the 5th, gives 23.
	 */
	public static final int epochToAgeInYears(int epochSec) {
    	// Widening to long before multiplying keeps seconds times 1000 from overflowing int.
    	long epochMillis = (long)epochSec * 1000L;
    	long now = System.currentTimeMillis();
    	
    	Calendar nowCal = Calendar.getInstance();
    	nowCal.setTimeInMillis(now);
    	
    	Calendar ageCal = Calendar.getInstance();
    	ageCal.setTimeInMillis(epochMillis);
    	
    	int years = nowCal.get(Calendar.YEAR) - ageCal.get(Calendar.YEAR);
    	int monthDiff = ageCal.get(Calendar.MONTH) - nowCal.get(Calendar.MONTH);
    	
    	if(monthDiff>0 || (monthDiff==0 && ageCal.get(Calendar.DAY_OF_MONTH)>nowCal.get(Calendar.DAY_OF_MONTH))) {
    		years--;
    	}
    	
    	return years;
    }

    /**
     * Moves the current instant back by whole years, so month, day and time of day stay as now,
     * and truncates milliseconds to int seconds.
     */
    public static final int ageInYearsToEpoch(int ageYears) {
    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.YEAR, -ageYears);
    	
    	long millis = cal.getTimeInMillis();
    	int epochSecs = (int) (millis / 1000L);
    	
    	return epochSecs;
    }

    /**
     * Example: 3725 gives minutes 62, hours 1 and minutes 2, so "1:02". Seconds beyond whole
     * minutes do not appear.
     */
    public static String secondsToTimeStringHHMM(int seconds) {
		int minutes = (seconds / 60);
		int secs = (seconds - (minutes * 60));
		
		int hours = (minutes/60);
		minutes = (minutes -(hours*60));
		
		return String.format("%d:%02d", hours, minutes);
	}
}
