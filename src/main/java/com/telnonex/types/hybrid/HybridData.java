/*
 * Snapshot passed between fusion stages: running totals (time, speed, distance, calories, location
 * counts, pressure altitude) plus at most one typed payload selected by payloadType. Each payload
 * constructor sets payloadType and its matching field. assignFrom copies only the totals; reset
 * zeroes them and marks the payload absent but keeps the payload references.
 */
package com.telnonex.types.hybrid;

import com.telnonex.types.AsyncEventStepMeasurement;
import com.telnonex.types.StepData;
import com.telnonex.types.location.AsyncEventLocation;

/**
 * Instantaneous container for how the step, radiosub, and activitycore work together
 * to drive the final fused GPS location.
 */
public class HybridData {
    // payload types
    private static final int PAYLOAD_NONE = 0;
    /**
     * PAYLOAD_NONE (0) is private, so outside code meets it only after reset or the no-argument
     * constructor.
     */
    public  static final int PAYLOAD_STEP_STATE = 1;
    public  static final int PAYLOAD_STEP = 2;
    public  static final int PAYLOAD_LOCATION = 3;
    public  static final int PAYLOAD_PRESSURE_ALTITUDE = 4;

    // flags
    public final static int STATUS_FLAG_START = 0x01;
    /**
     * Each flag is a single bit, so flags combine by OR: START | GPS_GOOD gives 0x05, and
     * FORCE_ACCEL is the highest at bit 12.
     */
    public final static int STATUS_FLAG_STOP = 0x02;
    public final static int STATUS_FLAG_GPS_GOOD = 0x04;
    public final static int STATUS_FLAG_ACT_MOTION = 0x08;
    public final static int STATUS_FLAG_ACT_LOCATION = 0x10;
    public final static int STATUS_FLAG_DEAD_ACCEL = 0x20;
    public final static int STATUS_FLAG_NO_LOCATIONS = 0x40;
    public final static int STATUS_FLAG_GPS_WARMUP = 0x80;
    public final static int STATUS_FLAG_ACC_WARMUP = 0x100;
    public final static int STATUS_FLAG_SLOW_CADENCE = 0x200;
    public final static int STATUS_FLAG_FAST_CADENCE = 0x400;
    public final static int STATUS_FLAG_STEP_IDLE = 0x800;
    public final static int STATUS_FLAG_FORCE_ACCEL = 0x1000;

    // all fields
    public int statusFlags;
    public double baseTimeUtcSec;
    public double speedMetersPerSec;
    public int calories;
    public double distanceMeters;
    /**
     * Only the constructors set a value other than PAYLOAD_NONE; assignFrom leaves it untouched.
     */
    public int payloadType;
            
    public double locationDistanceMeters;
    public double distanceAtLocationMeters;
    public double activeLocationTimeSec;
    public int caloriesAtLocation;
    public int locationCount;
    public int signalLossCount;
    public double pressureAltitudeMeters;
    /**
     * Filled by the pressure-altitude constructor. Because this reading lives in the totals,
     * assignFrom copies it and reset clears it, unlike the step and location payloads.
     */
    public double pressureAltitudeTimestampUTCMillisec;
    
    // payload fields, filled according to payloadType
    public StepData stepPayload; 
    /**
     * Raw step-state integer, meaningful only when payloadType is PAYLOAD_STEP_STATE.
     */
    public int stepStatePayload; 
    public AsyncEventLocation locationPayload; 
    
    
    public HybridData() { payloadType = PAYLOAD_NONE; }
    public HybridData(StepData step)
    {
    	payloadType = PAYLOAD_STEP;
    	// Builds a new AsyncEventStepMeasurement from the step's distance, calories, duration and
    	// timestamp, so stepPayload is never the caller's object.
    	stepPayload = new AsyncEventStepMeasurement(step.getDistance(), step.getCalories(), step.getDuration(), step.getTimeStamp());
    }
    public HybridData(AsyncEventLocation location)
    {
    	payloadType =  PAYLOAD_LOCATION;
        // Builds a new AsyncEventLocation, so the payload is a different object from the argument.
        locationPayload =  new AsyncEventLocation(location);
    }
    public HybridData(int stepState)
    {
    	payloadType =  PAYLOAD_STEP_STATE;
        stepStatePayload = stepState;
    }
    public HybridData(double timestampUTCMillsec, double presAltitudeMeters)
    {
    	payloadType =  PAYLOAD_PRESSURE_ALTITUDE;
        pressureAltitudeMeters = presAltitudeMeters;
        pressureAltitudeTimestampUTCMillisec = timestampUTCMillsec;
    }
	/**
	 * Copies the running totals only; payloadType and the three payload fields keep this object's
	 * own values.
	 */
	public void assignFrom(HybridData from) 
	{
		baseTimeUtcSec				= from.baseTimeUtcSec;                               
		speedMetersPerSec			= from.speedMetersPerSec;                           
		statusFlags					= from.statusFlags;                                  
		distanceMeters				= from.distanceMeters;                               
		distanceAtLocationMeters	= from.distanceAtLocationMeters;                      
		locationDistanceMeters		= from.locationDistanceMeters;                     
		activeLocationTimeSec		= from.activeLocationTimeSec;                   
		locationCount				= from.locationCount;                                 
		signalLossCount				= from.signalLossCount;                                             
		calories					= from.calories;                                      
		caloriesAtLocation			= from.caloriesAtLocation;   
		pressureAltitudeMeters		= from.pressureAltitudeMeters;
		pressureAltitudeTimestampUTCMillisec = from.pressureAltitudeTimestampUTCMillisec;
	}
	
	/**
	 * Zeroes the same totals that assignFrom copies, and also resets payloadType.
	 */
	public void reset()
	{
		baseTimeUtcSec = 0;                              
		speedMetersPerSec = 0;            
		statusFlags = 0;         
		distanceMeters = 0;              
		distanceAtLocationMeters = 0;     
		locationDistanceMeters = 0;     
		activeLocationTimeSec = 0;  
		locationCount = 0; 
		signalLossCount = 0; 
		calories = 0;                  
		caloriesAtLocation = 0;  
		pressureAltitudeMeters = 0;
		pressureAltitudeTimestampUTCMillisec = 0;
		payloadType = PAYLOAD_NONE;    // payload fields are left as they are
	}

}
