/*
 * Static unit factors and helpers that move ages, durations, dates and locations between
 * Java/Android types and the band library's ABDefs structures. Calendar math uses
 * Calendar.getInstance, so results follow the device's default time zone.
 */
package com.valvator.applications.chronometer;

import android.location.Location;

import com.telnonex.activeband.ABDefs;

import java.util.Calendar;
import java.util.Date;

public final class Convert
{
    /**
     * Approximate factors in reciprocal pairs, e.g. 1 mile * 1.60934 = 1.60934 km, and 1.60934 *
     * 0.621371 is about 1.
     */
    public static final float MILES_TO_KM = 1.60934f;
    public static final float KM_TO_MILES = 0.621371f;
    public static final float MILES_TO_METERS = 1609.34f;
    public static final float METERS_TO_MILES = 0.0006213728f;
    public static final float INCHES_TO_CM = 2.54f;
    public static final float CM_TO_INCHES = 0.393701f;
    public static final float POUNDS_TO_KILOS = 0.453592f;
    public static final float KILOS_TO_POUNDS = 2.20463f;

    public static final int epochToAgeInYears(int epochInSeconds)
    {
        // Widened to long before multiplying so values above about 2.1 million seconds do not
        // overflow int.
        long epochInMillis = 1000L * (long)epochInSeconds;
        long nowInMillis = System.currentTimeMillis();

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(nowInMillis);

        Calendar epochCal = Calendar.getInstance();
        epochCal.setTimeInMillis(epochInMillis);

        int age = nowCal.get(Calendar.YEAR) - epochCal.get(Calendar.YEAR);
        int monthDiff = epochCal.get(Calendar.MONTH) - nowCal.get(Calendar.MONTH);

        // Subtracts one when the birthday has not come yet this year. Example: year difference 30
        // with birth month 5 and current month 3 gives monthDiff 2, so 29; same month with birth
        // day 20 and today 10 also gives 29.
        if (monthDiff > 0) --age;
        else if (monthDiff == 0 && epochCal.get(Calendar.DAY_OF_MONTH) > nowCal.get(Calendar.DAY_OF_MONTH)) --age;

        return age;
    }

    public static final int ageInYearsToEpoch(int ageInYears)
    {
        Calendar nowCal = Calendar.getInstance();
        // Keeps today's month, day and time of day, moved back by the given number of years.
        nowCal.add(Calendar.YEAR, - ageInYears);

        return (int)(nowCal.getTimeInMillis() / 1000L);
    }
    
    public static String secondsToTimeStringHHMM(int secondsIn)
    {
        // formats as h:mm, dropping the seconds
        
        int seconds = secondsIn;
 
        // Example: 3725 seconds gives 62 minutes, then 1 hour and 2 minutes, formatted as 1:02;
        // leftover seconds are dropped.
        int mins = seconds / 60;     
        seconds -= (mins * 60);
 
        int hours = mins / 60;
        mins -= (hours * 60);

        return String.format("%d:%02d", hours, mins);
    }

    public static ABDefs.ABLocation toABLocation(Location location)
    {
        ABDefs.ABLocation outLocation = null;
        // Null in gives null out.
        if (location != null)
        {
            outLocation = new ABDefs.ABLocation();

            outLocation.altitudeMeters = location.getAltitude();
            outLocation.horizontalAccuracy = location.getAccuracy();
            outLocation.latitudeDegrees = location.getLatitude();
            outLocation.longitudeDegrees = location.getLongitude();
            // Location time is in milliseconds; it is truncated to whole seconds.
            outLocation.timestamp = (int)(location.getTime() / 1000L);
        }
        return outLocation;
    }

    public static Date toDate(ABDefs.ABDate outDate)
    {
        Calendar cal = Calendar.getInstance();
        Utils.initCalendar(cal, outDate.year, outDate.month - 1, outDate.day); // set Jan .. Dec  (0 - indexed month)
        Utils.initCalendarTime(cal, 0, 0, 0);
        return cal.getTime();
    }

    public static ABDefs.ABDate toABDate(Calendar cal)
    {
        ABDefs.ABDate outDate = new ABDefs.ABDate();

        outDate.year = cal.get(Calendar.YEAR);
        // Calendar months are 0-based and ABDate months 1-based, so 0 (January) becomes 1.
        outDate.month = cal.get(Calendar.MONTH) + 1;
        outDate.day = cal.get(Calendar.DAY_OF_MONTH);

        return outDate;
    }

    public static ABDefs.ABDate toABDate(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return toABDate(cal);
    }
}
