/*
 * Builds data objects for fixed calendar windows relative to the current day and caches each one
 * under a fixed key. Each window method starts from the calendar set by initCalendarDayStart and
 * moves it to the window start. It then derives the end, fetches data through getDataFor and
 * records the window length with setPeriodDays. Entries outlive the day they were computed on
 * until destroyCache runs; the coaching manager calls it in cleanUp after each run.
 */
package com.telnonex.coach.stats;

import com.telnonex.support.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * FPAbstractDataFactory is responsible for creating data objects used
 * for coaching statistics for calculation of scores, text placeholders, etc.
 *
 */
public abstract class FPAbstractDataFactory {

    private final Logger log = Logger.getLogger(FPAbstractDataFactory.class);
    
    /**
     * Shared instance used only to format window bounds in debug logs.
     */
    private final static SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM d H:mm");
    
    /**
     * Window data keyed by method name; entries persist until destroyCache.
     */
    private final Map<String, FPAbstractData> cache = new HashMap<String, FPAbstractData>();

    int dailyGoal;

    /**
     * Yesterday: from the start of yesterday to 24 hours later, with a period of 1 day.
     */
    public final FPAbstractData dataForLastDay() {
        FPAbstractData data = cache.get("dataForLastDay");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            cal.add(Calendar.DAY_OF_YEAR, -1);

            Date start = cal.getTime();
            cal.add(Calendar.HOUR_OF_DAY, 24);
            Date end = cal.getTime();

            data = getDataFor(start, end);
            data.setPeriodDays(1);

            log.debug("dataForLastDay start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForLastDay", data);
        }
        return data;
    }

    /**
     * Two days back, with the same 24-hour span and a period of 1.
     */
    public final FPAbstractData dataForDayBeforeLast() {
        FPAbstractData data = cache.get("dataForDayBeforeLast");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            cal.add(Calendar.DAY_OF_YEAR, -2);
            
            Date start = cal.getTime();
            cal.add(Calendar.HOUR_OF_DAY, 24);
            Date end = cal.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(1);

            log.debug("dataForDayBeforeLast start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForDayBeforeLast", data);
        }
        return data;
    }

    /**
     * Eight days back: the day one week before yesterday.
     */
    public final FPAbstractData dataForLastDayLastWeek() {
        FPAbstractData data = cache.get("dataForLastDayLastWeek");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            cal.add(Calendar.DAY_OF_YEAR, -8);
            
            Date start = cal.getTime();
            cal.add(Calendar.HOUR_OF_DAY, 24);
            Date end = cal.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(1);

            log.debug("dataForLastDayLastWeek start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForLastDayLastWeek", data);
        }
        return data;
    }

    /**
     * Go back to last sunday then forward by a week.
     */
    public final FPAbstractData dataForLastWeek() {
        // After stepping back 7 days, setting DAY_OF_WEEK moves to the Sunday of that earlier
        // week, whatever today's weekday is. Which Sunday is picked follows the calendar's first
        // day of the week.
        FPAbstractData data = cache.get("dataForLastWeek");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            cal.add(Calendar.DAY_OF_YEAR, -7);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            
            Date start = cal.getTime();
            cal.add(Calendar.DAY_OF_WEEK, 7);
            Date end = cal.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(7);

            log.debug("dataForLastWeek start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForLastWeek", data);
        }
        return data;
    }

    /**
     * The current week from its Sunday, 7 days long, so days after today fall inside the window
     * with no data yet.
     */
    public final FPAbstractData dataForDaysThisWeek() {
        FPAbstractData data = cache.get("dataForDaysThisWeek");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            
            Date start = cal.getTime();
            cal.add(Calendar.DAY_OF_WEEK, 7);
            Date end = cal.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(7);

            log.debug("dataForDaysThisWeek start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForDaysThisWeek", data);
        }
        return data;
    }

    /**
     * The week before last, built like dataForLastWeek but starting 14 days back.
     */
    public final FPAbstractData dataForWeekBeforeLast() {
        FPAbstractData data = cache.get("dataForWeekBeforeLast");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            cal.add(Calendar.DAY_OF_YEAR, -14);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            
            Date start = cal.getTime();
            cal.add(Calendar.DAY_OF_WEEK, 7);
            Date end = cal.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(7);

            log.debug("dataForWeekBeforeLast start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForWeekBeforeLast", data);
        }
        return data;
    }

    public final FPAbstractData dataForLastMonth() {
        FPAbstractData data = cache.get("dataForLastMonth");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            // Previous month, starting on its first day. Run in a 30-day month that follows a
            // 31-day one, the window covers all 31 days of the earlier month.
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            
            Date start = cal.getTime();
            // End is the start of the following month, so the month's last day falls inside the
            // range.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date end = cal.getTime();
            // Steps back into the month so that getActualMaximum below reports that month's
            // length, such as 28 or 29 for February.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            
            data = getDataFor(start, end);
            data.setPeriodDays(cal.getActualMaximum(Calendar.DAY_OF_MONTH));

            log.debug("dataForLastMonth start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForLastMonth", data);
        }
        return data;
    }

    /**
     * The whole current month, including days still to come, with a period equal to its length.
     */
    public final FPAbstractData dataForDaysThisMonth() {
        FPAbstractData data = cache.get("dataForDaysThisMonth");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            
            Date start = cal.getTime();
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date end = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, -1);
            
            data = getDataFor(start, end);
            data.setPeriodDays(cal.getActualMaximum(Calendar.DAY_OF_MONTH));

            log.debug("dataForDaysThisMonth start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForDaysThisMonth", data);
        }
        return data;
    }

    /**
     * Runs from day 1 to the start of the last whole multiple of 7 days: today 17 ends at day 14,
     * and today 23 ends at day 21. The period is still the full month length.
     */
    public final FPAbstractData dataForWeeksThisMonth() {
        FPAbstractData data = cache.get("dataForWeeksThisMonth");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            int today = cal.get(Calendar.DAY_OF_MONTH);
            
            cal.set(Calendar.DAY_OF_MONTH, 1);
            Date start = cal.getTime();
            cal.set(Calendar.DAY_OF_MONTH, today / 7 * 7);
            Date end = cal.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(cal.getActualMaximum(Calendar.DAY_OF_MONTH));

            log.debug("dataForWeeksThisMonth start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForWeeksThisMonth", data);
        }
        return data;
    }

    /**
     * Built like dataForLastMonth, but for the month two back.
     */
    public final FPAbstractData dataForMonthBeforeLast() {
        FPAbstractData data = cache.get("dataForMonthBeforeLast");
        if (data == null) {
            Calendar cal = Calendar.getInstance();
            initCalendarDayStart(cal);
            cal.add(Calendar.MONTH, -2);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            
            Date start = cal.getTime();
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date end = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, -1);
            
            data = getDataFor(start, end);
            data.setPeriodDays(cal.getActualMaximum(Calendar.DAY_OF_MONTH));

            log.debug("dataForMonthBeforeLast start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put("dataForMonthBeforeLast", data);
        }
        return data;
    }

    /**
     * Covers all history through the subclass; no period days are set here.
     */
    public final FPAbstractData dataForAllDays() {
        FPAbstractData data = cache.get("dataForAllDays");
        if (data == null) {
            data = dataForAllDaysInternal();
            cache.put("dataForAllDays", data);
        }
        return data;
    }

    /**
     * Returns true if there is data for today.
     */
    public abstract boolean hasDataForToday();

    /**
     * Returns true if there is data available.
     */
    public abstract boolean hasData();

    /**
     * Return the number of days that have any sort of data
     */
    public abstract int daysWithData();
    
    /**
     * Returns the data between start and end. Every caller sets period days on the result, so a
     * null return would fail there.
     */
    protected abstract FPAbstractData getDataFor(Date start, Date end);
	
	/**
	 * Clears every cached window so the next call recomputes from the current date.
	 */
	public final void destroyCache() {
	    cache.clear();
	}
	
	/**
	 * Every window method calls this first and then applies its day, week or month offsets to the
	 * calendar.
	 */
	protected abstract void initCalendarDayStart(Calendar cal);
     
    protected abstract FPAbstractData dataForAllDaysInternal();
     
}
