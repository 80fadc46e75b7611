/*
 * Short type codes 0 to 8 for data records, the same width as HeaderRecord's record type field;
 * the private constructor keeps the class from being instantiated.
 */
package com.telnonex.types.simulation;

public class DataRecordType
{
    public static final short TYPE_INVALID = 0;
    public static final short TYPE_METADATA = 1;
    public static final short TYPE_TAG = 2;
    public static final short TYPE_RAW_ACCELEROMETER = 3;
    public static final short TYPE_RAW_GPS = 4;
    public static final short TYPE_RAW_MAGNETOMETER = 5;
    public static final short TYPE_RAW_INERTIAL = 6;
    public static final short TYPE_RAW_PASSIVEIR = 7;
    public static final short TYPE_RAW_PRESSURE = 8;

    private DataRecordType()
    {
    }
}
