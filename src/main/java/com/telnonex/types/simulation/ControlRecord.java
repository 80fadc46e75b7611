/*
 * Carries a command number and a string payload in memory; it has no serialization methods.
 */
package com.telnonex.types.simulation;

public class ControlRecord extends CannedRecordData
{
	private final int COMMAND;
    private final String PAYLOAD;
	
	public ControlRecord(int command, String payload)
	{
        // The timestamp is System.currentTimeMillis() as returned, in milliseconds.
        super(CannedRecordData.CONTROL_RECORD, System.currentTimeMillis());
        COMMAND = command;
        PAYLOAD = payload;
	}

	public int getCommand()
	{
		return COMMAND;
	}

    public String getPayload()
    {
        return PAYLOAD;
    }
}
