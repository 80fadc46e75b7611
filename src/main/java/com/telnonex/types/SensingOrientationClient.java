/*
 * Sensing client callback that receives OrientationData through reportOrientationData.
 */
package com.telnonex.types;

public interface SensingOrientationClient extends SensingClient {
	public void reportOrientationData(OrientationData orientationData);
}
