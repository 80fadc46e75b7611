/*
 * Holds a 64-bit command value under type 0x08, serialized as the type byte plus eight big-endian
 * bytes, 9 bytes in all.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusLongData extends CommandStatusData
{
	private long longValue;

    /**
     * The int argument is widened to long, so values built here lie in the int range; only
     * deserialization can fill all 64 bits.
     */
    public CommandStatusLongData(int value)
    {
        super(CommandStatusData.TYPE_LONG);
        longValue = value;
    }

    public CommandStatusLongData()
    {
        super(CommandStatusData.TYPE_LONG);
    }

    @Override
	public int serializeData(byte[] outData, int startIndex)
    {
        int idx = startIndex;
        idx += super.serializeData(outData, idx);

        DataUtils.int64ToBytesBE(outData, idx, longValue);

        return getSerializedLengthFromType();
    }

    @Override
	public void deserializeData(byte[] data, int startIndex)
    {
        longValue = DataUtils.bytesToInt64BE(data, startIndex);
    }
}
