/*
 * Holds one alert configuration that ABSynchromesh fills from a user's alert, along with step,
 * calorie and distance type codes.
 */
package com.telnonex.synchromesh;

public class AlertConfig 
{
	public byte type;
	public byte dayMask;
	public int startTimeMins;
	public int stopTimeMins;
	public int durationMins;
	public int threshold;
	
	public static final byte FP_ALERT_TYPE_STEPS = 1;
    public static final byte FP_ALERT_TYPE_CALORIES = 2;
    public static final byte FP_ALERT_TYPE_DISTANCE = 3;
    
    public static final int SIZE = 10;
}
