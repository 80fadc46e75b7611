package com.telnonex.types.commandstatus;

/**
 * Raw payload of 0-15 bytes. The length is kept in the type's low nibble, and the buffer is always
 * MAX_RAW bytes.
 */
public class CommandStatusRawData extends CommandStatusData
{
	public final byte[] rawData;

    /**
     * Create RAW object from a passed in array. The length of copied data
     * cannot exceed the maximum size
     * @param valueData The data to place in the rawData member
     */
    public CommandStatusRawData(byte[] valueData)
    {
        // The length is OR'd into the type, so lengths above 15 spill into the type's high nibble,
        // and more than MAX_RAW bytes overflows the copy.
        super(CommandStatusData.TYPE_RAW | valueData.length);
        rawData = new byte[CommandStatus.MAX_RAW];
        System.arraycopy(valueData, 0, rawData, 0, valueData.length);
    }

    public CommandStatusRawData(int valueLength)
    {
        super(CommandStatusData.TYPE_RAW | valueLength);
        rawData = new byte[CommandStatus.MAX_RAW];
    }

    @Override
	public int serializeData(byte[] outData, int startIndex)
    {
        int idx = startIndex;
        idx += super.serializeData(outData, idx);

        final int valueLength = getValueLengthFromType();
		//only write up to the end of the outData buffer
        int length = Math.min(outData.length - idx, valueLength);
        System.arraycopy(rawData, 0, outData, idx, length);
        idx += length;

        return idx - startIndex;
    }

    @Override
	public void deserializeData(byte[] data, int startIndex)
    {
        final int valueLength = getValueLengthFromType();
        // This is clamped to the input that is left; any bytes not read stay zero.
        int length = Math.min(data.length - startIndex, valueLength);
        System.arraycopy(data, startIndex, rawData, 0, length);
    }
}
