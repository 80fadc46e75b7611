/*
 * Setter callback for a single configuration value; REQUEST_SIZE is 5.
 */
package com.telnonex.types;

public interface StoreConfigurationValue {
	public static final int REQUEST_SIZE = 5;

	public void setConfigurationValue(int i);
}
