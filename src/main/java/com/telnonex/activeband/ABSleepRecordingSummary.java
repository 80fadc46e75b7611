/*
 * Adds the sleep recordings that make up a summarized span.
 */
package com.telnonex.activeband;

public interface ABSleepRecordingSummary extends ABRecordingSummary {

    ABSleepRecording[] recordings();
}
