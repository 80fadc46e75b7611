/*
 * Sensing client callback notified with a StateChange through reportStateChange.
 */
package com.telnonex.types;

public interface SensingStateChangeClient extends SensingClient {
	public void reportStateChange(StateChange stateChange);
}
