/*
 * Holds a one-byte command value under type 0x01, which serializes to 2 bytes: the type, then the
 * value.
 */
package com.telnonex.types.commandstatus;

public class CommandStatusByteData extends CommandStatusData
{
	public int byteValue;

    public CommandStatusByteData(int value)
    {
        super(CommandStatusData.TYPE_BYTE);
        byteValue = value;
    }

    public CommandStatusByteData()
    {
        super(CommandStatusData.TYPE_BYTE);
    }

    @Override
	public int serializeData(byte[] outData, int startIndex)
    {
        int idx = startIndex;
        idx += super.serializeData(outData, idx);

        outData[idx] = (byte)byteValue;

        return getSerializedLengthFromType();
    }

    @Override
	public void deserializeData(byte[] data, int startIndex)
    {
        // The byte is widened with its sign, so the stored value lies in -128..127.
        byteValue = data[startIndex];
    }
}
