/*
 * A SimpleDateFormat whose setTimeZone writes the zone straight into the inherited calendar, which
 * formatting and parsing then read.
 */
package com.valvator.applications.chronometer;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ExtendedSDF extends SimpleDateFormat {

    @Override
    public void setTimeZone(TimeZone timezone) {
        this.calendar.setTimeZone(timezone);
    }

    public ExtendedSDF(String pattern) {
        super(pattern);
    }

    public ExtendedSDF(String pattern, Locale locale) {
        super(pattern, locale);
    }

}
