/*
 * Weight readings over a GMT date span, with minimum, maximum and average weight and start and end
 * offsets.
 */
package com.telnonex.activeband;

public class ABWeightSummary {
    public ABWeight[] weightObjectArray;

    public double minWeight;
    public double maxWeight;
    public double avgWeight;

    public int startDateGMT;
    public int endDateGMT;
    public int offsetStart;
    public int offsetEnd;
}
