package com.telnonex.types;

/**
 * A single accelerometer sample in integer units, with a sequence number.
 */
public interface RawData {

	/** 
	 * @return X component of the accelerometer reading
	 */
	int getX();
	
	/** 
	 * @return Y component of the accelerometer reading
	 */
	int getY();
	
	/** 
	 * @return Z component of the accelerometer reading
	 */
	int getZ();
	
	/**
	 * @return Ordinal sequence of data
	 */
	int getSequence();
	
	/**
	 * @return Time of arrival
	 */
	int getInterval();
	
	
}
