/*
 * Read-only step record of timestamp, duration, distance and calories, each an int.
 */
package com.telnonex.types;

public interface StepData {
	public int getTimeStamp();
	public int getDuration();
	public int getDistance();
	public int getCalories();
}
