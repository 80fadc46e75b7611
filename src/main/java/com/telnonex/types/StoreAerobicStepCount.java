/*
 * Setter callback for an aerobic step count, with REQUEST_SIZE of 4.
 */
package com.telnonex.types;

public interface StoreAerobicStepCount {
	public static final int REQUEST_SIZE = 4;

	public void setStepCount(int i);
}
