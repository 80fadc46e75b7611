/*
 * Location event pairing a LocationSample with fused metrics (time, active time, distance, speed,
 * bearing, status bits), exposed through the LocationData getters. The copy constructor and
 * assignFrom copy one shared field set, getLocation hands out a fresh LocationSample, and reset
 * restores defaults while leaving the coordinates alone. Signal quality is decoded from two bits
 * of statusFlags.
 */
package com.telnonex.types.location;

import com.telnonex.types.AsyncEvent;

public class AsyncEventLocation extends AsyncEvent implements LocationData, ResettableLocation {

	/**
	 * Main location information
	 */
	public LocationSample	location;

	public double			baseTimeUtcSec;

	public int				activeTimeMs;
	public int				distanceCm;
	public int				calories;
	/**
	 * Centimetres per second; getSpeed returns this value unchanged as a double, not in metres per
	 * second.
	 */
	public int				speedCMSec;
	public int				bearingDegrees;
	public int 				inclinationDegrees; // units degrees
	public double			signalLevel; // implementation/detector defined; units [DB]
	public int				statusFlags;
	public int				extendedStatusFlags;
    public int              speedGPSCMSec;
    public boolean          isInStickyZone;
    public boolean          isOnCurve;
    public boolean          isInBadAccuracyZone;
    
	/**
	 * isForcedPoint and speedOEMCMSec lie outside the field set that the copy constructor,
	 * assignFrom and reset touch.
	 */
	public boolean 			isForcedPoint;
	
	public short 			speedOEMCMSec;
	
	public AsyncEventLocation(LocationSample location) {
        super();
        // Wraps a new LocationSample built from the argument, so this event does not hold the
        // caller's sample object.
        this.location = new LocationSample(location);
    }

	public AsyncEventLocation(AsyncEventLocation locData) {
	    // Delegates to the sample constructor first, then copies the scalar fields one by one.
	    this(locData.location);
	    baseTimeUtcSec		= locData.baseTimeUtcSec;
	    activeTimeMs		= locData.activeTimeMs;
	    distanceCm			= locData.distanceCm;
	    calories			= locData.calories;
	    speedCMSec			= locData.speedCMSec;
	    bearingDegrees		= locData.bearingDegrees;
	    inclinationDegrees	= locData.inclinationDegrees;
	    signalLevel			= locData.signalLevel;
	    statusFlags			= locData.statusFlags;
	    extendedStatusFlags	= locData.extendedStatusFlags;
	    speedGPSCMSec		= locData.speedGPSCMSec;
	    isInStickyZone      = locData.isInStickyZone;
        isOnCurve           = locData.isOnCurve;
        isInBadAccuracyZone = locData.isInBadAccuracyZone;
	}
	
	public AsyncEventLocation(double latitude, double longitude, double altitude, long timeStamp, int status, int extendedStatus, int activeTime_ms, int distance_cm) {
		// Only the coordinates and timeStamp come from the arguments; the other sample fields are
		// zero, and baseTimeUtcSec stays 0.
		location = new LocationSample(0, longitude, latitude, altitude, 0.0F, 0.0F, 0.0F, 0.0F, 0, timeStamp);
		statusFlags = status;
		extendedStatusFlags = extendedStatus;
		activeTimeMs = activeTime_ms;
		distanceCm = distance_cm;
	}

    public AsyncEventLocation() {
	    location = new LocationSample();
    }
	
    public void assignFrom(AsyncEventLocation from)
    {
        // Writes into the existing location object instead of replacing the reference, so anyone
        // holding this.location sees the new values.
        location.assignFrom(from.location);
        baseTimeUtcSec = from.baseTimeUtcSec;
        activeTimeMs = from.activeTimeMs;
        distanceCm = from.distanceCm;
        calories = from.calories;
        speedCMSec = from.speedCMSec;
        bearingDegrees = from.bearingDegrees;
        inclinationDegrees = from.inclinationDegrees;
        signalLevel = from.signalLevel;
        statusFlags = from.statusFlags;
        extendedStatusFlags = from.extendedStatusFlags;
        speedGPSCMSec = from.speedGPSCMSec;
        isInStickyZone = from.isInStickyZone;
        isOnCurve = from.isOnCurve;
        isInBadAccuracyZone = from.isInBadAccuracyZone;
    }

	@Override public double getLongitude() {
		return location.longitudeDegrees;
	}

	@Override public double getLatitude() {
		return location.latitudeDegrees;
	}

	@Override public double getAltitude() {
		return location.altitudeMeters;
	}

	@Override public double getSpeed() {
		return speedCMSec;
	}

	@Override public int getBearing() {
		return bearingDegrees;
	}

	@Override
	public double getTime() {
		// Returns seconds as a double, taken from baseTimeUtcSec rather than from the sample's
		// timestamp.
		return baseTimeUtcSec;
	}

	@Override
	public int getSampleInterval() {
		return activeTimeMs;
	}

	@Override
	public int getDistance() {
		return distanceCm;
	}

	@Override
	public int getInclination() {
		return inclinationDegrees;
	}

	@Override
	public double getSignalStrength() {
		return signalLevel;
	}

	@Override
	public int getStatus() {
		return statusFlags;
	}

	@Override
	public int getExtendedStatus() {
		return extendedStatusFlags;
	}

	@Override
	public int getLocationType() {
		return location.type;
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public Location getLocation() {
		// Returns a new LocationSample on each call, so changes made by the caller do not reach
		// this.location.
		return new LocationSample(location);
	}

	public boolean isLowAccuracy() {
	    // True for quality levels 0 and 1. A freshly reset event has statusFlags 0, hence level 0,
	    // so it counts as low accuracy.
	    return (getStatusQualityLevel() == LOCATION_STATUS_QUALITY_LEVEL_NO_SIGNAL ||
	            getStatusQualityLevel() == LOCATION_STATUS_QUALITY_LEVEL_POOR_SIGNAL);		
	}
	
    @Override
    public int getStatusQualityLevel() {
        // Takes bits 5 and 6 of statusFlags: 0x64 shifted right by 5 is 3, and masking with 0x03
        // keeps 3, the good-signal level.
        return (statusFlags >> LOCATION_STATUS_QUALITY_BIT_IDX) &
               LOCATION_STATUS_QUALITY_BIT_MASK;
    }

    @Override
    public void reset() {
        // default initializations
        location.type = Location.LOCATION_TYPE_ENDPOSITION;
        location.horizAccuracyMeters = -1;
        location.vertAccuracyMeters = -1;
        
        baseTimeUtcSec = 0;
        activeTimeMs = 0;
        distanceCm = 0;
        calories = 0;
        speedCMSec = 0;
        bearingDegrees = 0;
        inclinationDegrees = 0;
        signalLevel = 0;
        statusFlags = 0;
        speedGPSCMSec = 0;
        isInStickyZone = false;
        isOnCurve = false;
        isInBadAccuracyZone = false;
    }
}
