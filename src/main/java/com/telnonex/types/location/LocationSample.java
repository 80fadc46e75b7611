/*
 * Holds one mutable position fix in public fields, read through plain getters. It can be built
 * from raw values, from another Location, or from an AsyncEventLocation's location field. The
 * default constructor and reset() put -1 in both accuracies, while zero() and the three-argument
 * constructor leave them at 0. assignFrom copies every field except numSatellites.
 */
package com.telnonex.types.location;

public class LocationSample implements Location, ResettableLocation {

	// Location information
	public int 	type;
	public double 	 longitudeDegrees;
	public double 	 latitudeDegrees;
	public double 	 altitudeMeters;			// From GPS
	public double 	 modifiedAltitudeMeters;
	public double 	 pressureAltitudeMeters;	// From barometer
	public double	modifiedPressureAltitudeMeters;
	public double 	 horizAccuracyMeters;	
	public double 	 vertAccuracyMeters;	
	public double  heading;
	public double  speed;
	public int     numSatellites;
	/**
	 * utcSec holds the same instant in seconds; the full constructor derives it as timeUTC *
	 * 0.001.
	 */
	public long timeUTC; ///> timeUTC A UTC value in milliseconds from January 1, 1970 (Unix time)
	public double utcSec;	
	
	public LocationSample() {
		// All fields not set here keep Java's default of 0, including timeUTC and utcSec.
		vertAccuracyMeters = -1;
		horizAccuracyMeters = -1;
		pressureAltitudeMeters = 0;
	}
	
	/**
	 * loc must be a LocationSample at run time, or the heading and speed casts throw
	 * ClassCastException. numSatellites and both modified altitudes are not copied and stay 0.
	 */
	public LocationSample(Location loc)
	{
		timeUTC = loc.getTime();
		utcSec = loc.getUTC();
		latitudeDegrees = loc.getLatitude();
		longitudeDegrees = loc.getLongitude();
		altitudeMeters = loc.getAltitude();
		pressureAltitudeMeters = loc.getPressureAltitude();
		horizAccuracyMeters = loc.getHorizontalAccuracy();
		vertAccuracyMeters = loc.getVerticalAccuracy();
		type = loc.getType();
		heading = ((LocationSample)loc).getHeading();
		speed = ((LocationSample)loc).getSpeed();
	}
	
	public LocationSample(AsyncEventLocation locData)
	{
		// Carries the same precondition: locData.location must be a LocationSample.
		this(locData.location);
	}
	
	public LocationSample(
			int sampleType, 
			double longD, 
			double latD, 
			double alt, 
			float hAcc, 
			float vAcc, 
			float speed, 
			float heading, 
			int numSats,
			long timeMilliSecs)
	{
		type = sampleType;
		longitudeDegrees = longD;
		latitudeDegrees = latD;
		altitudeMeters = alt;
		// The float arguments widen to double here.
		horizAccuracyMeters = hAcc;
		vertAccuracyMeters = vAcc;
		this.speed = speed;
		this.heading = heading;
		numSatellites = numSats;
		timeUTC = timeMilliSecs;
		// Example: timeMilliSecs 1500 gives utcSec 1.5.
		utcSec = timeUTC * 0.001;
		pressureAltitudeMeters = 0;
	}

	/**
	 * Unlike the default constructor, this one leaves both accuracies at 0, not -1; timeUTC and
	 * utcSec stay 0.
	 */
	public LocationSample(double longD, double latD, double alt)
	{
		type = 0;
		longitudeDegrees = longD;
		latitudeDegrees = latD;
		altitudeMeters = alt;
		modifiedAltitudeMeters = 0;
		pressureAltitudeMeters = 0;
		modifiedPressureAltitudeMeters = 0;
	}
	
	public int getType() {
		return type;
	}

	public double getLatitude() {
		return latitudeDegrees;
	}

	public double getLongitude() {
		return longitudeDegrees;
	}

	public double getAltitude() {
		return altitudeMeters;	
	}

	public double getModifiedAltitude() {
		return modifiedAltitudeMeters;
	}
	
	public double getPressureAltitude(){
		return pressureAltitudeMeters;
	}
	
	public double getModifiedPressureAltitude(){
		return modifiedPressureAltitudeMeters;
	}

	public void setPressureAltitude(double altitude){
		pressureAltitudeMeters = altitude;	
	}
	
	public double getHorizontalAccuracy() {
		return horizAccuracyMeters;
	}
	
	public double getVerticalAccuracy() {
		return vertAccuracyMeters;
	}

	public double getUTC() {
		return utcSec;
	}
	
	public void setUTC(double time){
		utcSec = time;	
	}
	
	public void setHorizontalAccuracy(double accuracy){
		horizAccuracyMeters = accuracy;
	}
	
	public void setVerticalAccuracy(double accuracy){
		vertAccuracyMeters = accuracy;
	}
	
	public void setType(int type){
		this.type = type;
	}

	public double getSpeed() {
		return this.speed;
	}
	
	public double getHeading() {
		return this.heading;
	}
	
	public long getTime() {
		return timeUTC;
	}

	/**
	 * Clears only utcSec and the two accuracies. Position, type and timeUTC are kept.
	 */
	public void reset() { // Sets null conditions
		utcSec = 0;
		horizAccuracyMeters = -1;
		vertAccuracyMeters = -1;
	}
		
	/**
	 * Sets the accuracies to 0, unlike reset(), which sets them to -1.
	 */
	public void zero() {
		type = 0;
		longitudeDegrees = 0;
		latitudeDegrees = 0;
		altitudeMeters = 0;
		modifiedAltitudeMeters = 0;
		pressureAltitudeMeters = 0;
		modifiedPressureAltitudeMeters = 0;
		horizAccuracyMeters = 0;
		vertAccuracyMeters  = 0;
		heading = 0;
		speed = 0;
		numSatellites = 0;
		timeUTC = 0;
		utcSec = 0;
	}
	
	/**
	 * Prints utcSec, not timeUTC, and omits type.
	 */
	public String toString() {
		return "\tLon: " + longitudeDegrees +
				"\tLat: " + latitudeDegrees +
				"\tAlt: " + altitudeMeters +
				"\tmodAlt:" + modifiedAltitudeMeters +
				"\tbarAlt: " + pressureAltitudeMeters +
				"\tmodBarAlt: " + modifiedPressureAltitudeMeters +
				"\tHacc: " + horizAccuracyMeters +
				"\tVacc: " + vertAccuracyMeters +
				"\tHead: " + heading +
				"\tSpeed: " + speed +
				"\tTime: " + utcSec +
				"\tSats: " + numSatellites;			
				
		}
	
	/**
	 * Copies every field except numSatellites, which keeps its old value; loc must not be null.
	 */
	public void assignFrom(LocationSample loc) {
		timeUTC = loc.timeUTC;
		utcSec = loc.utcSec;
		latitudeDegrees = loc.latitudeDegrees;
		longitudeDegrees = loc.longitudeDegrees;
		altitudeMeters = loc.altitudeMeters;
		modifiedAltitudeMeters = loc.modifiedAltitudeMeters;
		pressureAltitudeMeters = loc.pressureAltitudeMeters;
		modifiedPressureAltitudeMeters = loc.modifiedPressureAltitudeMeters;
		horizAccuracyMeters = loc.horizAccuracyMeters;
		vertAccuracyMeters = loc.vertAccuracyMeters;
		type = loc.type;
		heading = loc.heading;
		speed = loc.speed;
	}

}
