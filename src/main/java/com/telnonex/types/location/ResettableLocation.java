/*
 * Contract for objects that implement reset().
 */
package com.telnonex.types.location;

interface ResettableLocation {
	void reset();
}
