package com.telnonex.types.location;

public class ExtendedStatusHelper {
    
    /**
     * Sensor confidence takes bits 30 and 31, and system confidence takes bits 28 and 29.
     */
    private final static int _DT_MAX_SENSOR_BIT_IDX     =  30; // 0x40000000
    private final static int _DT_MAX_SENSOR_BIT_MASK    =   3; // 0x3
    private final static int _DT_MAX_SENSOR_BITS        =   2;

    private final static int _DT_MAX_SYSTEM_BIT_IDX     =  28; // 0x10000000
    private final static int _DT_MAX_SYSTEM_BIT_MASK    =   3; // 0x3
    private final static int DT_MAX_SYSTEM_BITS         =   2;
    
    /**
     * True only when every bit in bitMask is set; a zero mask always gives true.
     */
    public static boolean TEST_BITSET_WITH_BITMASK(int bitSet, int bitMask)
    {
        return ((bitSet & bitMask) == bitMask);
    }
    
    public static int SET_BITSET_WITH_BITMASK(int bitSet, int bitMask)
    {
        return bitSet | bitMask;
    }
    
    public static int CLEAR_BITSET_WITH_BITMASK(int bitSet, int bitMask)
    {
        return (bitSet & (~bitMask));
    }
    
    /**
     * The input is ignored and the result is always 0.
     */
    public static int CLEAR_BITSET(int bitSet)
    {
        return 0;
    }

    //----------------------------------------------------------------------------------------------
    //   Maximum (ie worst) Dead Reckoned sensor confidence for a given location update
    //      Applies only to DEADRECKONED location updates
    //
    //   DT_MAX_SENSOR_CONFIDENCE_HIGH   = 0x0,  // Highest confidence possible for new sensor input
    //   DT_MAX_SENSOR_CONFIDENCE_NORMAL = 0x1,  // Good confidence new sensor input
    //   DT_MAX_SENSOR_CONFIDENCE_LOW    = 0x2,  // Low confidence new sensor input
    //   DT_MAX_SENSOR_CONFIDENCE_NONE   = 0x3   // This is default (we haven't seen a GPS location)
    //
    //   Worst case DT_MAX_SENSOR_CONFIDENCE_LOW takes precedence (similar to 
    //   DT_MAX_SYSTEM_CONFIDENCE)
    //
    //   input and output are in context of
    //   _DT_MAX_SENSOR_BIT_IDX
    //   _DT_MAX_SENSOR_BITS
    //----------------------------------------------------------------------------------------------
    public static int SET_DT_MAX_SENSOR_BIN(int bitSet, int val)
    {
        // Clears bits 30 and 31 and then writes the low two bits of val; for example, val 2 sets
        // bit 31 only. A val of 2 or 3 makes the int negative.
        return (bitSet & ~(_DT_MAX_SENSOR_BIT_MASK << _DT_MAX_SENSOR_BIT_IDX)) | ((val & _DT_MAX_SENSOR_BIT_MASK) << _DT_MAX_SENSOR_BIT_IDX);
    }
    

    //----------------------------------------------------------------------------------------------
    //   Maximum (ie worst) Dead Reckoned system confidence for a given location update
    //      Applies only to DEADRECKONED location updates
    //
    //   DT_MAX_SYSTEM_CONFIDENCE_HIGH   = 0x0,  // Highest confidence possible for new sensor input
    //   DT_MAX_SYSTEM_CONFIDENCE_NORMAL = 0x1,  // Good confidence new sensor input
    //   DT_MAX_SYSTEM_CONFIDENCE_LOW    = 0x2,  // Low confidence new sensor input
    //   DT_MAX_SYSTEM_CONFIDENCE_NONE   = 0x3   // This is default (we haven't seen a GPS location)
    //
    //   Worst case DT_MAX_SYSTEM_CONFIDENCE_LOW takes precedence (similar to 
    //   DT_MAX_SENSOR_CONFIDENCE)
    //
    //   input and output are in context of
    //   _DT_MAX_SYSTEM_BIT_IDX
    //   DT_MAX_SYSTEM_BITS
    //----------------------------------------------------------------------------------------------
    public static int GET_DT_MAX_SYSTEM_BIN(int bitSet)
    {
        // The shift is arithmetic, but because the mask leaves only bits 28 and 29, the result is
        // always 0 to 3.
        return (bitSet & (_DT_MAX_SYSTEM_BIT_MASK << _DT_MAX_SYSTEM_BIT_IDX)) >> _DT_MAX_SYSTEM_BIT_IDX;
    }

}
