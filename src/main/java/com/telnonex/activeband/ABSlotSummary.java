/*
 * Base slot summary, exposing only how many seconds each array entry covers.
 */
package com.telnonex.activeband;

public interface ABSlotSummary {

    public int secsPerArrayEntry();
}
