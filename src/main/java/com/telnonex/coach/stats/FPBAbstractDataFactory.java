/*
 * Converts between the band's ABDate, whose month is 1-based, and java.util Date and Calendar,
 * whose month is 0-based, in the default time zone. toDate returns local midnight of the day, and
 * toABDate keeps only year, month and day.
 */
package com.telnonex.coach.stats;

import com.telnonex.activeband.ABDefs.ABDate;
import com.telnonex.batman.BATUtilityBelt;

import java.util.Calendar;
import java.util.Date;

abstract class FPBAbstractDataFactory extends FPAbstractDataFactory {
    public Date toDate(ABDate date) {
        Calendar day = Calendar.getInstance();
        BATUtilityBelt.initCalendar(day, date.year, date.month-1, date.day);
        BATUtilityBelt.initCalendarTime(day, 0,0,0);
        return day.getTime();
    }

    public static ABDate toABDate(Calendar c) {
        ABDate ds = new ABDate();
        ds.year = c.get(Calendar.YEAR);
        ds.month = c.get(Calendar.MONTH)+1;
        ds.day = c.get(Calendar.DAY_OF_MONTH);
        return ds;
    }

    public static ABDate toABDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return toABDate(c);
    }
}
