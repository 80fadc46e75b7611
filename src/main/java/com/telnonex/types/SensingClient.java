/*
 * Base sensing callback; each implementer identifies itself via getClientName.
 */
package com.telnonex.types;

public interface SensingClient {
	public String getClientName();
}
