package com.telnonex.types.commandstatus;

/**
 * This class serializes to and from data with the length of zero.
 */
public class CommandStatusNilData extends CommandStatusData
{
    /**
     * Nil data has no value bytes, so its serialized length is just the 1 type byte.
     */
    public CommandStatusNilData()
    {
        super(CommandStatusData.TYPE_NIL);
    }

    @Override
	public int serializeData(byte[] outData, int startIndex)
    {
        //store the type in the buffer
        super.serializeData(outData, startIndex);

        //return the entire length which does include the header value
        return getSerializedLengthFromType();
    }

    @Override
	public void deserializeData(byte[] data, int startIndex)
    {
        //do nothing for Nil data
    }
}
