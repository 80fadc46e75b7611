/*
 * Setter callback for a cumulative calorie total; REQUEST_SIZE is 4.
 */
package com.telnonex.types;

public interface StoreCumulativeCalories {
	public static final int REQUEST_SIZE = 4;

	public void setCumulativeCalories(int i);
}
