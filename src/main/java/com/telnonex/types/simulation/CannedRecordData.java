/*
 * Base for the simulation record types: it holds a fixed record type code and a mutable timestamp.
 * Subclasses set the timestamp in their constructors and overwrite it in readData. The type codes
 * are negative constants, and getTypeName turns a code into its constant's name for display.
 */
package com.telnonex.types.simulation;

public class CannedRecordData
{
    public static final int ACCELEROMETER_RECORD = -1;
    public static final int GPS_RECORD = -3;
    public static final int MAGNETOMETER_RECORD = -4;
    public static final int METADATA_RECORD = -5;
    public static final int TAG_RECORD = -6;
    public static final int INERTIAL_RECORD = -7;
    public static final int PRESSURE_RECORD = -8;
    public static final int END_RECORD = -999;

    public static final int STRING_RECORD = -5000;
    public static final int CONTROL_RECORD = -10000;

    private final int CANNED_RECORD_TYPE;
    /**
     * Package-private so that subclasses in this package can read and assign it directly while
     * serializing.
     */
    double timestamp;


    /**
     * The type is fixed here and cannot change afterward; the timestamp can still be replaced
     * through setTimestamp.
     */
    public CannedRecordData(int type, double initialTimestamp)
    {
        CANNED_RECORD_TYPE = type;
        timestamp = initialTimestamp;
    }

    public int getType()
    {
        return CANNED_RECORD_TYPE;
    }

    public double getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(double newStamp)
    {
        timestamp = newStamp;
    }

    /**
     * Compares the code against each constant in turn; a code that matches none, such as -2,
     * returns the placeholder text.
     */
    public String getTypeName()
    {
        String typeName = "****** NOT A VALID TYPE ******";

        if (CANNED_RECORD_TYPE == ACCELEROMETER_RECORD)
            typeName = "ACCELEROMETER_RECORD";
        else if(CANNED_RECORD_TYPE == GPS_RECORD)
            typeName = "GPS_RECORD";
        else if(CANNED_RECORD_TYPE == MAGNETOMETER_RECORD)
            typeName = "MAGNETOMETER_RECORD";
        else if(CANNED_RECORD_TYPE == METADATA_RECORD)
            typeName = "METADATA_RECORD";
        else if(CANNED_RECORD_TYPE == TAG_RECORD)
            typeName = "TAG_RECORD";
        else if(CANNED_RECORD_TYPE == INERTIAL_RECORD)
            typeName = "INERTIAL_RECORD";
        else if(CANNED_RECORD_TYPE == PRESSURE_RECORD)
            typeName = "PRESSURE_RECORD";
        else if(CANNED_RECORD_TYPE == END_RECORD)
            typeName = "END_RECORD";
        else if(CANNED_RECORD_TYPE == STRING_RECORD)
            typeName = "STRING_RECORD";
        else if(CANNED_RECORD_TYPE == CONTROL_RECORD)
            typeName = "CONTROL_RECORD";

        return(typeName);
    }
}
