/*
 * Callback interface through which a TagRecord is handed to a receiver.
 */
package com.telnonex.types.simulation;

public interface TagReceiver
{

	public void deliverTag(TagRecord tagRecord);

}
