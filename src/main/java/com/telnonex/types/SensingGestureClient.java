/*
 * Sensing client callback that receives GestureData through reportGestureData.
 */
package com.telnonex.types;

public interface SensingGestureClient extends SensingClient {
	public void reportGestureData(GestureData gestureData);
}
