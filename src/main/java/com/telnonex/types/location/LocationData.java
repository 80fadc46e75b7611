package com.telnonex.types.location;

/**
 * Interface which describes all measured location attributes - our generic cardio data interface
 */
public interface LocationData {

    // Location Status Flags
    //
    // CANT CHANGE THESE DEFINITIONS WITHOUT VERIFYING IPC COMPATABILITY!
    //
    //
    // *** REMARKS *
    //       Bit 16 and up support conveying slave / hybrid data
    //
    // Note:
    //    These bits are always 0 for NMEA simulations, IDLE can be used.
    //---------------------------------------------------------------------------------------------------------
    // Constituent flags:
    //    1. IDLE
    //    2. ACQUIRING_SATELLITES
    //    3. ACTIVE
    //    4. NO_SIGNAL (+ SIGNAL_REACQUIRED)
    //    5. Quality bits
    //    6. POOR_QUALITY
    //    7. LOW_ACCURACY
    //    8. TRANSIENT_SPEED
    //---------------------------------------------------------------------------------------------------------
    public final static int LOCATION_STATUS_FLAG_IDLE					= 0x0001; // Bit0
    public final static int LOCATION_STATUS_FLAG_ACQUIRING_SATELLITES	= 0x0002; // Bit1
    public final static int LOCATION_STATUS_FLAG_ACTIVE					= 0x0004; // Bit2
    public final static int LOCATION_STATUS_FLAG_NO_SIGNAL				= 0x0008; // Bit3
    public final static int LOCATION_STATUS_FLAG_POOR_QUALITY			= 0x0010; // Bit4
    
    /**
     * The quality field takes bits 5 and 6, which equal LOCATION_STATUS_QUALITY_1 (0x20) and
     * LOCATION_STATUS_QUALITY_2 (0x40).
     */
    public final static int LOCATION_STATUS_QUALITY_BIT_IDX = 5; // first quality bit index
    public final static int LOCATION_STATUS_QUALITY_BITS     = 2; // number of quality bits
    public final static int LOCATION_STATUS_QUALITY_BIT_MASK = 0x03; 
    
    /**
     * Setting both of these bits gives quality level 3, the good-signal level.
     */
    public final static int LOCATION_STATUS_QUALITY_1 =  0x20;   
    public final static int LOCATION_STATUS_QUALITY_2 =  0x40;   
    public final static int LOCATION_STATUS_FLAG_TRANSIENT_SPEED		= 0x0080; // Bit7
    
    public final static int LOCATION_STATUS_FLAG_LOCATION_STOPPED		= 0x0100; // Bit8
    public final static int LOCATION_STATUS_FLAG_INTERPOLATED			= 0x0200; // Bit9  
    
    public final static int LOCATION_STATUS_USER_MODE_1					= 0x0400; // Bit10 
    public final static int LOCATION_STATUS_USER_MODE_2					= 0x0800; // Bit11
    public final static int LOCATION_STATUS_USER_MODE_3					= 0x1000; // Bit12
    public final static int LOCATION_STATUS_USER_MODE_4					= 0x2000; // Bit13
    public final static int LOCATION_STATUS_USER_MODE_5					= 0x4000; // Bit14

    /**
     * Bit 15 is not used; flags from bit 16 up carry slave or hybrid data.
     */
    public final static int LOCATION_STATUS_SIGNAL_REACQUIRED			= 0x00010000; // Bit16
    
    public final static int LOCATION_STATUS_STOPWATCH_RUNNING			= 0x00020000; // Bit17
    public final static int LOCATION_STATUS_STOPWATCH_RESUMED			= 0x00040000; // Bit18
    
    public final static int LOCATION_STATUS_NAVIGATING					= 0x00080000; // Bit19
    
    public final static int LOCATION_STATUS_STOPWATCH_RUNNING_AUTOPAUSED= 0x00100000; // Bit20

    public final static int LOCATION_STATUS_STOPWATCH_AUTOPAUSE_NOTACCUMULATED= 0x00200000; // Bit21, indicating that the auto-pause is "not accumulated"
    
    /**
     * Bits 22 and 23 are not used here.
     */
    public final static int LOCATION_STATUS_POSITIONING_MODE_1			= 0x01000000; // Bit24
    public final static int LOCATION_STATUS_POSITIONING_MODE_2			= 0x02000000; // Bit25

    public final static int LOCATION_STATUS_FLAG_ACTIVE_TO_NOSIGNAL		= 0x04000000; // Bit26
    
    public final static int LOCATION_STATUS_FLAG_NO_ACCEL_DATA			= 0x08000000; // Bit27

    public final static int LOCATION_STATUS_FLAG_LOW_ACCURACY			= 0x10000000; // Bit28
    public final static int LOCATION_STATUS_FLAG_DO_NOT_RENDER			= 0x20000000; // Bit29
    
    public final static int LOCATION_STATUS_FLAG_SMOOTHED_ALTITUDE		= 0x40000000; // Bit30: indicates whether the GPS altitude has been "smoothed"
    /**
     * Bit 31 is the sign bit, so this constant is negative as an int; use an unsigned shift (>>>)
     * when testing it.
     */
    public final static int LOCATION_STATUS_FLAG_SMOOTHED_PRESSURE		= 0x80000000; // Bit31: indicates whether the pressure altitude has been "smoothed"
    
    // quality levels for accuracy
    public final static int LOCATION_STATUS_QUALITY_LEVEL_NO_SIGNAL        = 0;
    public final static int LOCATION_STATUS_QUALITY_LEVEL_POOR_SIGNAL       = 1;
    public final static int LOCATION_STATUS_QUALITY_LEVEL_MEDIOCRE_SIGNAL   = 2;
    public final static int LOCATION_STATUS_QUALITY_LEVEL_GOOD_SIGNAL       = 3;
 

    /**
     * Location types (or points)
     */
    public static final int LOCATION_TYPE_POSITION = 0;
    public static final int LOCATION_TYPE_STARTPOSITION = 1;
    public static final int LOCATION_TYPE_ENDPOSITION = 2;
    public static final int LOCATION_TYPE_DEADRECKONING = 3;


	/**
	 * Longitude
	 * @return longitude in degrees
	 */
	double getLongitude();

	/**
	 * Latitude
	 * @return latitude in degrees
	 */
	double getLatitude();

	/**
	 * Altitude
	 * @return altitude in meters
	 */
	double getAltitude();

	/**
	 * Instantaneous speed
	 * @return speed in cm/s
	 */
	double getSpeed();

	/**
	 * Device or measured bearing
	 * @return bearing in degrees
	 */
	int getBearing();

	/**
	 * UTC time
	 * @return time in seconds
	 */
	double getTime();

	/**
	 * Sample interval in ms
	 * @return sample interval in ms
	 */
	int getSampleInterval();

	/**
	 * Accumulated distance in cm
	 * @return distance in cm
	 */
	int getDistance();

	/**
	 * Inclination
	 * @return inclination in degrees
	 */
	int getInclination();

    /**
     * Signal Strength
     * @return signal strength in [DB] signed SNR
     */
    double getSignalStrength();

    /**
     * 32 bit packed status field
     * @return packed status field
     */
    int getStatus();

    /**
     * 32 bit packed extended status field
     * @return packed extended status field
     */
    int getExtendedStatus();

    /**
     * location type LOCATION_TYPE_XXX
     * @return location type
     */
    int getLocationType();
    
    /**
     * Returns the two-bit quality field taken from the status, in the range 0 to 3.
     */
    int getStatusQualityLevel();

	/**
	 * Gets the internal location object at the core of this interface 
	 * @return Platform location to feed things that might only take android or iOS location objects
	 */
	public Location getLocation();
}
