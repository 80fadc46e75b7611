package com.telnonex.activitystorage;

import com.telnonex.types.band.NextDstChange;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public final class Time {

    /**
     * Current time since the epoch, in seconds
     *
     * @see {@link System#currentTimeMillis()}
     */
    public static long time() {
        return System.currentTimeMillis() / 1000;
    }


    /**
     * Utility function to compute a TimePeriod beginning midnight
     * (local time offset) for tGmtStart and extending forward by
     * nDays number of days.
     */
    public static TimePeriod periodForTimeAndDaysForward(int tGmtStart, int nGmtOffset, int nDays)
    {
        final int start = previousMidnight(tGmtStart, nGmtOffset);
        // Length is a fixed 86400 seconds per day, so a range crossing a DST change is off by the
        // DST shift from local midnight.
        final TimePeriod period = new TimePeriod(start, start + (nDays * 24 * 60 * 60));
        return period;
    }

    public static TimePeriod periodForTimeAndDaysBackward(int tGmtEnd, int nGmtOffset, int nDays)
    {
        // Because next-midnight always adds a day, an end already at local midnight is pushed a
        // full day later.
        final int end = nextMidnight(tGmtEnd, nGmtOffset);
        final TimePeriod period = new TimePeriod(end - (nDays * 24 * 60 * 60), end);
        return period;

    }

    /**
     * Compute the GMT offset in seconds for the timezone the host is presently in.
     * This value goes negative west of Greenwich.
     */
    public static int hostGmtOffset() {
        return hostGmtOffsetMillis() / 1000;
    }

    /**
     * Same as {@link #hostGmtOffset()} but in milliseconds.
     */
    public static int hostGmtOffsetMillis() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static int previousMidnight(int time, int gmtOffset) {
        // Shifts into local time, truncates to the day, then shifts back, e.g. time 90000 with
        // offset -18000 gives 72000 local, truncated to 0, result 18000.
        return roundToPreviousMidnight(time + gmtOffset) - gmtOffset;
    }

    private static int nextMidnight(int time, int gmtOffset)  {
        return roundToNextMidnight(time + gmtOffset) - gmtOffset;
    }

    public static boolean timeInOrAfterToday(long utcSeconds) {
        return timeInOrAfterToday(utcSeconds, hostGmtOffset());
    }

    public static boolean timeInOrAfterToday(long utcSeconds, int gmtOffsetSeconds) {
        // The int cast of the current time overflows once epoch seconds pass Integer.MAX_VALUE.
        final int start = previousMidnight((int) time(), gmtOffsetSeconds);
        return utcSeconds >= start;
    }

    /**
     * Convenience function to calculate the Julian day - whole and fractional -
     * from time stamps in time_t, truncated to six decimal places.
     */
    public static double julianForTime(int t) {
        // Dividing by 86400 gives days since the epoch, e.g. t = 43200 gives 2440588.0.
        final double j = t  / 86400.0 + 2440587.5; // Julian day of the Unix epoch
        // The cast truncates toward zero instead of rounding, which keeps six decimal places.
        final long jRound = (long) (j * 1e6);
        return (jRound / 1e6);
    }

    public static int timeForJulian(double julian) {
        int tRet = 0;

        // A Julian day of zero means no time and maps to 0, not to a date far before the epoch.
        if (julian != 0) {
            tRet = (int) Math.round((julian - 2440587.5) * 86400.0);
        }

        return tRet;
    }

    /**
     * @param year In CE format
     * @param month Real month, 1-12
     * @param day Day of month, 1-31
     */
    public static int epochForDate(int year, int month, int day) {
        final Calendar cal = calForDate(year, month, day);
        return (int)(cal.getTimeInMillis() / 1000);
    }

    /**
     * Form a Calendar object for exact date listed above. No time of day
     * component is implied. Truncated (not rounded). UTC time.
     */
    public static Calendar calForDate(int year, int month, int day) {
        // The calendar's zone is set to UTC before the fields are filled in, so the date is read
        // as a UTC date.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Month is 0-11
        cal.set(year, month - 1, day, 0, 0, 0);
        // set() leaves milliseconds as they were on the current clock, so they are cleared here to
        // keep the result on an exact second.
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** Round 't' up or down to the nearest midnight UTC, always. */
    private static int roundToMidnight(int t, boolean bUp) {
        // Adding a full day before truncating means a time already at midnight still moves up one
        // day, e.g. 86400 becomes 172800.
        if (bUp) {
            t += 86400;
        }
        // Java's % keeps the sign of t, so a negative t rounds toward zero rather than down, e.g.
        // -3600 becomes 0, not -86400.
        return t - (t % 86400);
    }

    /** Round 't' down to the nearest midnight UTC, always. */
    private static int roundToPreviousMidnight(int t) {
        return roundToMidnight(t, false);
    }

    /** Round 't' up to the nearest midnight UTC, always. */
    private static int roundToNextMidnight(int t) {
        return roundToMidnight(t, true);
    }

    public static int epochForLocalDate(LocalDate date) {
        final int year = date.getYear();
        final int month = date.getMonthOfYear();
        final int day = date.getDayOfMonth();
        return Time.epochForDate(year, month, day);
    }

    public static int epochForLocalDate(LocalDate date, int offset)
    {
        final int utc = epochForLocalDate(date);
        // Subtracting the offset turns UTC midnight into local midnight, e.g. offset 3600 gives a
        // time one hour earlier.
        return utc - offset;
    }


    public static boolean isToday(LocalDate date) {
        return date.equals(LocalDate.now());
    }


    /**
     * Fill in daylight saving event information, if any, for the current clock
     * settings. If there is no future time change, all fields of out are zeroed.
     *
     * @return true if out was filled in, false if out is null.
     */
    public static boolean nextDaylightSavingTimeChange(NextDstChange out) {
        boolean bRet = false;

        if (out != null) {
            final long kMillisecondsPerSecond = 1000;
            final DateTimeZone zone = DateTimeZone.getDefault();
            final long now = System.currentTimeMillis();
            final long nextChange = zone.nextTransition(now);

            // Joda returns the input instant when the zone has no further transitions.
            if (now == nextChange) {
                out.tEpoch = 0;
                out.gmtOffset = 0;
                out.willBeDst = false;
            } else {
                out.tEpoch = (int) (nextChange / kMillisecondsPerSecond);
                out.gmtOffset = zone.getOffset(nextChange) / (int)kMillisecondsPerSecond;
                out.willBeDst = !zone.isStandardOffset(nextChange);
            }
            bRet = true;
        }

        return bRet;
    }
}
