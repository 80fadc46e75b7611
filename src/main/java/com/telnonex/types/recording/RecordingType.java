/*
 * Maps integer recording type codes to four shared RecordingType instances and back, and gives
 * each one a display string. The constructor is private, so these four constants are the only
 * instances. getTypeFromInt turns a stored code into one of them, and getIntValue returns the
 * code.
 */
package com.telnonex.types.recording;

/**
 * Contains information about different types of recording.
 */
public class RecordingType
{
    private static final int ALL_RECORDING_TYPES_INT = 0;
    private static final int RUNWALK_RECORDING_TYPE_INT = 1;
    private static final int TREADMILL_RECORDING_TYPE_INT = 3;

    /**
     * Code -1 marks the absence of a type; code 2 has no constant in this class.
     */
    private static final int NO_RECORDING_TYPE_INT = -1;

    private static final String ALL_TYPES_STR = "ALL TYPES";
    private static final String RUNWALK_STR = "RUNWALK";
    private static final String TREADMILL_STR = "TREADMILL";
    private static final String NO_TYPE_STR = "NO TYPE";

    public static final RecordingType RUNWALK = new RecordingType(RUNWALK_RECORDING_TYPE_INT);
    public static final RecordingType TREADMILL = new RecordingType(TREADMILL_RECORDING_TYPE_INT);
    public static final RecordingType NO_TYPE = new RecordingType(NO_RECORDING_TYPE_INT);
    public static final RecordingType ALL_TYPES = new RecordingType(ALL_RECORDING_TYPES_INT);

    private final int RECORDING_TYPE;

    private RecordingType(int recordingType)
    {
        RECORDING_TYPE = recordingType;
    }

    public int getIntValue()
    {
        return RECORDING_TYPE;
    }

    /**
     * Returns the shared constant for 0, 1 or 3, so results can be compared with ==. Every other
     * code, including 2 and -1, yields NO_TYPE; for example getTypeFromInt(7) returns NO_TYPE,
     * whose getIntValue() is -1.
     */
    public static RecordingType getTypeFromInt(int recordingType)
    {
        RecordingType toReturn = null;
        switch (recordingType)
        {
            case 0:
                toReturn = ALL_TYPES;
                break;
            case 1:
                toReturn = RUNWALK;
                break;
            case 3:
                toReturn = TREADMILL;
                break;
            default:
                toReturn = NO_TYPE;
        }
        return toReturn;
    }

    @Override
    public final String toString()
    {
        String retString = null;
        // Switches on the stored code rather than on identity; the four constants give "ALL
        // TYPES", "RUNWALK", "TREADMILL" and "NO TYPE".
        switch (RECORDING_TYPE)
        {
            case ALL_RECORDING_TYPES_INT:
                retString = ALL_TYPES_STR;
                break;
            case NO_RECORDING_TYPE_INT:
                retString = NO_TYPE_STR;
                break;
            case TREADMILL_RECORDING_TYPE_INT:
                retString = TREADMILL_STR;
                break;
            case RUNWALK_RECORDING_TYPE_INT:
                retString = RUNWALK_STR;
                break;
            default:
                retString = "Unknown recording type (" + RECORDING_TYPE + ")";
        }

        return retString;
    }
}
