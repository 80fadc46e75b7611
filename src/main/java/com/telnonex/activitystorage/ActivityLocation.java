/*
 * Holds one position fix: latitude, longitude, altitude in metres and a timestamp, with sentinel
 * values marking missing parts. set derives the validity flags by comparing against those
 * sentinels, unset restores them, and assign copies every field, including the private altitude
 * flag.
 */
package com.telnonex.activitystorage;

import java.text.DateFormat;
import java.util.Date;

public class ActivityLocation {
	/**
	 * Sentinels: set treats a coordinate or altitude equal to these as undefined.
	 */
	public static final double UNDEF_LAT_LON = 512.0;
	public static final double UNDEF_ALTITUDE  = 405696000.0;
	public double latitude;
	public double longitude;
	public double altitudeM;
    public long  timestamp;
    public boolean coordValid;
    private boolean altitudeValid;
    
    public ActivityLocation() {
    	unset();
    }
    
    public ActivityLocation(double lat, double lon, double alt, long t) {
    	set(lat, lon, alt, t);
    }
 
	public void
	clear() {
		unset();
	}
    
	void
	unset() {
		timestamp = 0;
		latitude = longitude = UNDEF_LAT_LON;
		altitudeM = UNDEF_ALTITUDE;
		coordValid = altitudeValid = false;
	}
	
	void
	set(double lat, double lon, double alt, long t) {
		latitude = lat;
		longitude = lon;
		coordValid = (lat != UNDEF_LAT_LON) && (lon != UNDEF_LAT_LON);
		altitudeM = alt;
		altitudeValid = (alt != UNDEF_ALTITUDE);
		timestamp = t;
	}

	public boolean
	valid() {
		// True only when both the coordinates and the altitude are defined.
		return coordValid && altitudeValid;
	}
	
	public boolean
	equals2D(ActivityLocation rhs) {
		// Compares raw values only, ignoring the validity flags and the timestamp.
		return latitude == rhs.latitude && longitude == rhs.longitude;
	}

	public boolean
	equals3D(ActivityLocation rhs) {
		return equals2D(rhs) && altitudeM == rhs.altitudeM;
	}
	
	public void
	assign(ActivityLocation rhs) {
		coordValid = rhs.coordValid;
		altitudeValid = rhs.altitudeValid; 
		latitude = rhs.latitude;
		longitude = rhs.longitude;
		altitudeM = rhs.altitudeM;
		timestamp = rhs.timestamp;
	}
	
	@Override
	public String 
	toString() {
		// timestamp is in seconds and is multiplied by 1000 for Date, so 60 prints one minute past
		// the epoch in local time.
		return String.format(
				"%s with (lat %f, lon %f, alt %f, time %s)",
				super.toString(),
				latitude,
				longitude,
				altitudeM,
				DateFormat.getDateTimeInstance().format(new Date(timestamp * 1000))
		);
	}

}
