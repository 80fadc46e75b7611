/*
 * Static helpers convert between 12- and 24-hour clock hours and between seconds and minutes, and
 * a set of Formatter implementations turns a stored Number or Date into display text for sleep and
 * log statistics. Each formatter checks the runtime type first and returns an empty string when
 * the object is not a Number or Date as expected, including null. Number formatters fix Locale.US,
 * while the date formatters use the device's default locale. Every call builds its own date
 * formatter, so no formatter instance shares state.
 */
package com.telnonex.coach.stats;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FPFormatters {
	static final int kAM = 0;
	static final int kPM = 1;

	/**
	 * Hour 0 maps to 12, 1 to 12 pass through unchanged, and 13 to 23 drop by 12, so 15 becomes 3.
	 */
	static int twelveHourFromTwentyFourHour(int hour){
		if(hour==0) hour=12;
		else if(hour<12) hour = hour%12;
		else if(hour>12) hour= hour-12;
		return hour;
	}
	
	/**
	 * 12 AM maps to 0 and PM hours below 12 gain 12, so 3 PM becomes 15 and 12 PM stays 12.
	 */
	static int twentyFourHourFromTwelveHour(int hour,int amPm){
		if(amPm==kAM && hour==12) hour = 0;
		else if(amPm==kPM && hour<12) hour += 12;
		return hour;
	}
	
	static int minutesFromSeconds(int seconds){
		// Rounds to the nearest minute: 90 seconds gives 1.5 and rounds to 2, while 89 seconds
		// rounds to 1.
		return Math.round((float)seconds/60.0f);
	}
	
	static int secondsFromMinutes(int minutes){
		return minutes * 60;
	}

	
	public static interface Formatter {
		public String format(Object o);
	}
	
	public static class LogPercentageFormatter implements Formatter {
		public String format(Object o){
			String result = "";
			if(o instanceof Number){
				// intValue truncates, so 72.9 is shown as "72%".
				result = String.format("%d%%", ((Number)o).intValue());
			}
			return result;
		}
	}
	
	public static class LogGenderFormatter implements Formatter {
		public String format(Object o){
			String result = "";
			if(o instanceof Number){
				// Any nonzero value counts as female.
				boolean isFemale = (((Number)o).intValue() != 0);
				result = (isFemale ? "Female" : "Male");
			}
			return result;
		}
	}
	
	public static class LogAgeFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Number){
				int age = ((Number)o).intValue();
				// Zero or negative ages show "None".
				if(age > 0){
					result = String.format(Locale.US, "%d years", age);
				}else{
					result = "None";
				}
			}
			return result;
		}
	}
	
	public static class LogWeightFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Number){
				double weightKg = ((Number)o).doubleValue();
				// Converts kilograms to pounds, rounding half up by adding 0.5 before truncating,
				// so 70 kg gives 154.32 and then 154.
				int weightLbs = (int)(0.5 + (weightKg * 2.20462262));
				if(weightKg > 0.0){
					result = String.format(Locale.US, "%d lbs", weightLbs);
				}else{
					result = "None";
				}
			}
			return result;
		}
	}
	
	public static class LogHeightFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Number){
				double heightCm = ((Number)o).doubleValue();
				// Rounds centimetres to whole inches and then splits them into feet and inches, so
				// 180 cm gives 71 in, shown as "5ft 11in".
				int heightInches = (int)(0.5 + (heightCm * 0.393700787));
				int heightFeet = heightInches/12;
				heightInches = heightInches%12; 
				if(heightCm > 0.0){
					result = String.format(Locale.US, "%dft %din", heightFeet, heightInches);
				}else{
					result = "None";
				}
			}
			return result;
		}
	}
	
	public static class LogDurationFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Number){
				// After this call the variable holds rounded minutes: 5430 gives 91, shown as "1
				// hour 31 minutes". A total of zero minutes leaves the result empty.
				int seconds = minutesFromSeconds(((Number)o).intValue());
				int hours = seconds/60;
				seconds = seconds - (hours * 60);
				if(hours > 0){
					if(seconds > 0){
						result = String.format(Locale.US, "%d %s %d %s", hours, (hours>1? "hours" : "hour"),seconds, (seconds>1? "minutes" : "minute"));
					}else{
						result = String.format(Locale.US, "%d %s", hours,  (hours>1? "hours" : "hour"));
					}
				}else if(seconds > 0){
					result = String.format(Locale.US, "%d %s", seconds, (seconds>1? "minutes" : "minute"));
				}
			}
			return result;
		}
	}

	
	
	public static class LogMonthFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Date) {
				// The full month name in the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM"); 
				result = sdf.format((Date)o);
			}
			return result;
		}
	}
	
	public static class LogDayOfMonthFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Date) {
				SimpleDateFormat sdf = new SimpleDateFormat("d"); 
				result = sdf.format((Date)o);
			}
			return result;
		}
	}
	
	public static class LogWeekdayShortFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Date) {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE"); 
				result = sdf.format((Date)o);
			}
			return result;
		}
	}
	
	public static class LogWeekStartingDateFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Date) {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d"); 
				// Prefixes the abbreviated weekday, month and day-of-month with "Week of ".
				result = String.format(Locale.US, "Week of %s", sdf.format((Date)o));
			}
			return result;
		}
	}
	
	public static class LogDateFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Date) {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d"); 
				result = sdf.format((Date)o);
			}
			return result;
		}
	}
	
	public static class LogTimeFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Date) {
				// SHORT time style follows the device locale, so it may print a 12-hour or a
				// 24-hour clock.
				DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
			 	result = sdf.format((Date)o);
			}
			return result;
		}
	}
	
	public static class LogHoursFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Number) {
				int hours = ((Number)o).intValue();
				// Prints the whole hour as "7:00" with no 12-hour conversion.
				result = String.format(Locale.US, "%d:00", hours);
			}
			return result;
		}
	}
	
	public static class NumberFormatter implements Formatter {
		@Override
		public String format(Object o) {
			String result = "";
			if(o instanceof Number) {
				// Adds grouping separators, so 1234567 becomes "1,234,567".
				result = String.format(Locale.US, "%,d", ((Number)o).longValue());
			}
			return result;
		}
	}
}
