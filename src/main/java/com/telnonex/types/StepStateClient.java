/*
 * Callback receiving step state, idle 0 or active 1, with steps per minute.
 */
package com.telnonex.types;

public interface StepStateClient {
	public static final int STEP_STATE_IDLE   = 0;
	public static final int STEP_STATE_ACTIVE = 1;
	public void reportStepState(int state, double stepsPerMinute);
}
