package com.telnonex.types.simulation;

/**
 * A receiver of a Tag ID
 *
 */
public interface TagIdReceiver
{

	/**
	 * Delivers a tag id.
	 * @param tagId
	 */
	public void deliverTag(int tagId);

}
