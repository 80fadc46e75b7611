/*
 * Declares the GMT start and end dates and band time zone of a summarized span.
 */
package com.telnonex.activeband;

public interface ABRecordingSummary {

    public int startDateGMT();

    public int bandTimeZone();

    public int endDateGMT();
}
