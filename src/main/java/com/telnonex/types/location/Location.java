/*
 * Read-only contract for a platform-neutral location point; AsyncEventLocation.getLocation returns
 * its sample through this type.
 */
package com.telnonex.types.location;

public interface Location {
    /**
     * Values 0 to 3 match LocationData's LOCATION_TYPE constants, so a type read through either
     * interface compares equal.
     */
    public static int LOCATION_TYPE_POSITION = 0;
    public static int LOCATION_TYPE_STARTPOSITION = 1;
    public static int LOCATION_TYPE_ENDPOSITION = 2;
    public static int LOCATION_TYPE_DEADRECKONING = 3;

    // Special addition for accumulating intermediate raw point streams
    public static int LOCATION_TYPE_STATE_CHANGE = 10003;
    public static int LOCATION_TYPE_RAW = 10004;

    public abstract int getType();

    /**
     * Returns a whole-number time, unlike LocationData.getTime, which returns seconds as a double.
     */
    public abstract long getTime();

    public abstract double getLongitude();

    public abstract double getLatitude();

    public abstract double getAltitude();
    
    public abstract double getPressureAltitude();
    
    public abstract double getModifiedAltitude();
    
    public abstract double getModifiedPressureAltitude();

    public abstract double getUTC();

    public abstract double getHorizontalAccuracy();

    public abstract double getVerticalAccuracy();
}
