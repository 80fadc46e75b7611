/*
 * Shared base for the single-day and single-night summaries, holding the activity store and the
 * time helpers both use. todayForMode gives the current time in seconds, shifted by the host GMT
 * offset in every mode but UTC. oldNewSelect builds only the SELECT min/max clause for the oldest
 * or newest lookup, and subclasses append their own FROM/WHERE suffix. setupHeader and returnYMD
 * turn seconds into calendar fields.
 */
package com.telnonex.activitystorage;

import java.util.Calendar;
import java.util.TimeZone;

abstract class Single {
    /**
     * Fields are read in UTC so that seconds already shifted to local time are not shifted again
     * by the default zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$


    /**
     * Shared with subclasses for database, slot, recording and GMT-offset lookups.
     */
    final ActivityStoreInternal activityStore;

    Single(ActivityStoreInternal asi) {
        this.activityStore = asi;
    }

    /**
     * Subclasses take the result as the day's first second and add 86400 for the end of the day.
     */
    int epochFor(int year, int month, int day) {
        return Time.epochForDate(year, month, day);
    }

    protected int todayForMode(int timeMode) {
        return todayForMode(TimeMode.fromValue(timeMode));
    }

    /**
     * The host offset is added for both BLT and HLT. For example, with a host offset of 3600 and a
     * clock at 1000000 s, the result is 1003600.
     */
    int todayForMode(TimeMode timeMode) {
        long l = System.currentTimeMillis();
        int now = (int) (l / 1000L);
        if (timeMode != TimeMode.UTC)
            now += Time.hostGmtOffset();
        return now;

    }

    protected String oldNewSelect(int timeMode, boolean min, boolean sleep) {
        return oldNewSelect(TimeMode.fromValue(timeMode), min, sleep);
    }

    /**
     * Returns just "SELECT agg(column) " with a trailing space. sleep picks the end-time columns
     * and otherwise the timestamp columns. UTC reads the GMT column and BLT reads the stored BLT
     * column. Any other mode adds the host offset inside the SQL, e.g. "SELECT
     * min(tTimestamp)+3600 ".
     */
    String oldNewSelect(TimeMode timeMode, boolean min, boolean sleep) {
        StringBuilder sb = new StringBuilder();

        if (sleep) {
            if (min) {
                if (timeMode == TimeMode.UTC) {
                    sb.append("SELECT min(tTimeEnd) ");
                } else if (timeMode == TimeMode.BLT) {
                    sb.append("SELECT min(tTimeBLTEnd) ");
                } else {
                    sb.append("SELECT min(tTimeEnd)+");
                    // The offset is written in when the query is built, so a later offset change
                    // needs a rebuilt query.
                    sb.append(Time.hostGmtOffset());
                    sb.append(' ');
                }
            } else {
                if (timeMode == TimeMode.UTC) {
                    sb.append("SELECT max(tTimeEnd) ");
                } else if (timeMode == TimeMode.BLT) {
                    sb.append("SELECT max(tTimeBLTEnd) ");
                } else {
                    sb.append("SELECT max(tTimeEnd)+");
                    sb.append(Time.hostGmtOffset());
                    sb.append(' ');
                }
            }
        } else {
            if (min) {
                if (timeMode == TimeMode.UTC) {
                    sb.append("SELECT min(tTimestamp) ");
                } else if (timeMode == TimeMode.BLT) {
                    sb.append("SELECT min(tBlt) ");
                } else {
                    sb.append("SELECT min(tTimestamp)+");
                    sb.append(Time.hostGmtOffset());
                    sb.append(' ');
                }

            } else {
                if (timeMode == TimeMode.UTC) {
                    sb.append("SELECT max(tTimestamp) ");
                } else if (timeMode == TimeMode.BLT) {
                    sb.append("SELECT max(tBlt) ");
                } else {
                    sb.append("SELECT max(tTimestamp)+");
                    sb.append(Time.hostGmtOffset());
                    sb.append(' ');
                }
            }
        }
        return sb.toString();

    }


    /**
     * periodGMT holds GMT seconds, and firstGmt is added back so the calendar fields show local
     * start time. For example, start 82800 with firstGmt 3600 gives 86400, which yields the fields
     * 1970-01-02 00:00:00.
     */
    void setupHeader(long userId, TimePeriod periodGMT, int firstGmt, int lastGmt, DailyNightlyHeader header) {
        long periodStart = periodGMT.start;
        long blt = periodStart + (long) firstGmt;

        long adjusted = (long) (periodGMT.start + firstGmt);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(adjusted * 1000L);

        // The zone is set after the instant, which leaves the instant unchanged while the fields
        // are computed in UTC.
        cal.setTimeZone(UTC);

        header.id = 0L;
        header.userId = userId;
        header.scoreRoomVersion = 1;
        header.dayStartGmtSecs = periodGMT.start;
        header.dayEndGmtSecs = periodGMT.end;
        header.offsetFromGmtSecsStart = firstGmt;
        header.offsetFromGmtSecsEnd = lastGmt;
        // Calendar.MONTH is zero-based, so adding 1 gives 1-12.
        header.month = (byte) (cal.get(Calendar.MONTH) + 1);
        header.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
        header.year = (short) cal.get(Calendar.YEAR);
        // HOUR_OF_DAY is the 24-hour field, so afternoon starts give 13-23.
        header.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        header.minute = (byte) cal.get(Calendar.MINUTE);
        header.seconds = (byte) cal.get(Calendar.SECOND);
        // Calendar numbers the days of the week 1 (Sunday) through 7 (Saturday).
        header.DOW = (byte) cal.get(Calendar.DAY_OF_WEEK);
    }


    /**
     * t is in seconds. outYMD must hold at least three ints and receives the year, the month as
     * 1-12, and the day.
     */
    void returnYMD(long t, int[] outYMD) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(1000L * t);
        cal.setTimeZone(UTC);
        outYMD[0] = cal.get(Calendar.YEAR);
        outYMD[1] = cal.get(Calendar.MONTH) + 1;
        outYMD[2] = cal.get(Calendar.DAY_OF_MONTH);
    }

}
