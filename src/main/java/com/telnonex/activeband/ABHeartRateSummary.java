package com.telnonex.activeband;

/**
 * Heart-rate readings between startDateGMT and endDateGMT, with their average, maximum and
 * minimum.
 */
public class ABHeartRateSummary {

    public int startDateGMT;
    public int endDateGMT;

    public int offsetStart;
    public int offsetEnd;

    // this is the heartRate object array
    public ABHeartRate[] heartRateObjectArray;

    // these are the data elements of the system
    public int avgBPM;
    public int maxBPM;
    public int minBPM;

}
