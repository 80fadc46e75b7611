/*
 * Holds the recording event names as string constants and builds a set of them for lookup. The
 * constant AUTOPAUSE holds "AUTO_PAUSE" while AUTOPAUSE_DEPRECATED holds "AUTOPAUSE", and the set
 * contains both spellings.
 */
package com.telnonex.types.recording;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Recording event types.
 * The only valid values are:
 * STOP
 * PAUSE
 * AUTO_PAUSE
 * AUTOPAUSE
 * SIGNAL_LOST
 * SIGNAL_FOUND
 * RESUME
 * AUTO_RESUME
 *
 */
public class RecordingEventType
{
    public static final String STOP = "STOP";
    public static final String PAUSE = "PAUSE";
    public static final String AUTOPAUSE = "AUTO_PAUSE";
    public static final String AUTOPAUSE_DEPRECATED = "AUTOPAUSE";
    public static final String SIGNAL_LOST = "SIGNAL_LOST";
    public static final String SIGNAL_FOUND = "SIGNAL_FOUND";
    public static final String RESUME = "RESUME";
    public static final String AUTO_RESUME = "AUTO_RESUME";
    /**
     * Built once per instance from all eight constants, so a HashSet lookup takes constant time
     * instead of comparing against each name.
     */
    Set<String> validSet = new HashSet<String>(Arrays.asList(STOP, PAUSE, AUTOPAUSE, AUTOPAUSE_DEPRECATED, SIGNAL_LOST, SIGNAL_FOUND, RESUME, AUTO_RESUME));

    private RecordingEventType() {}

    
    public boolean isValid(int recordingType)
    {
        return validSet.contains(recordingType);
    }
}
