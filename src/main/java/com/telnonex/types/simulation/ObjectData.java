package com.telnonex.types.simulation;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Recorded samples must implement this interface, which declares methods used to store and retrieve the recorded
 * objects.
 */
public interface ObjectData
{

	/**
	 * Number of bytes writeData produces for this record.
	 */
	int getSize();

	void writeData(DataOutput dos);

	boolean readData(DataInput dis);
}
