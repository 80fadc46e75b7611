/*
 * Sensing client callback that receives RawData through reportRawData.
 */
package com.telnonex.types;

public interface SensingAccelerometerClient extends SensingClient {
	public void reportRawData(RawData rawData);
}
