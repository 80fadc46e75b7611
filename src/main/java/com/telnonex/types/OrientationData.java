package com.telnonex.types;

/**
 * A single orientation sample, with a sequence number for ordering.
 */
public interface OrientationData {

	
	/** 
	 * @return Roll
	 */
	float getRoll();
	
	/** 
	 * @return Pitch
	 */
	float getPitch();
	
	/** 
	 * @return Yaw
	 */
	float getYaw();
	
	
	/**
	 * @return Ordinal sequence of data
	 */
	public int getSequence();
	
	/**
	 * @return Numerical time of arrival
	 */
	public int getInterval();
}
