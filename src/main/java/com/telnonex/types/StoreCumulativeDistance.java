/*
 * Setter callback for a cumulative distance total; REQUEST_SIZE is 4.
 */
package com.telnonex.types;

public interface StoreCumulativeDistance {
	public static final int REQUEST_SIZE = 4;

	public void setCumulativeDistance(int i);
}
