/*
 * Sensing client callback that receives StepData records through reportStepData.
 */
package com.telnonex.types;

public interface SensingStepClient extends SensingClient {
	public void reportStepData(StepData stepdata);
}
