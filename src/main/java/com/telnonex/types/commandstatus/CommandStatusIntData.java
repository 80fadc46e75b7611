/*
 * Holds a 32-bit command value under type 0x04, serialized as the type byte followed by the value
 * big-endian, 5 bytes in all. deserializeData expects startIndex just past the type byte, as
 * getDataFromRaw passes it.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusIntData extends CommandStatusData
{
	private int intValue;

    public CommandStatusIntData(int value)
    {
        super(CommandStatusData.TYPE_INT);
        intValue = value;
    }

    public CommandStatusIntData()
    {
        super(CommandStatusData.TYPE_INT);
    }

    @Override
	public int serializeData(byte[] outData, int startIndex)
    {
        int idx = startIndex;
        idx += super.serializeData(outData, idx);

        DataUtils.int32ToBytesBE(outData, idx, intValue);

        return getSerializedLengthFromType();
    }

    @Override
	public void deserializeData(byte[] data, int startIndex)
    {
        intValue = DataUtils.bytesToInt32BE(data, startIndex);
    }
}
