/*
 * Carries a connection-interval request under type 0x28: the type byte, then four 16-bit
 * big-endian fields, 9 bytes in all. serializeData and deserializeData share one field order.
 * deserializeData starts just after the type byte that getDataFromRaw has read.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusIntervalRequestData extends CommandStatusData
{
	public int min;
	public int max;
	public int latency;
	public int timeout;

    public CommandStatusIntervalRequestData(int min, int max, int latency, int timeout)
    {
        super(CommandStatusData.TYPE_BLE_INTV_REQ);
        this.max = max;
        this.min = min;
        this.latency = latency;
        this.timeout = timeout;
    }

    public CommandStatusIntervalRequestData()
    {
        super(CommandStatusData.TYPE_BLE_INTV_REQ);
    }

    @Override
	public int serializeData(byte[] outData, int startIndex)
    {
        int idx = startIndex;
        idx += super.serializeData(outData, idx);

        // On the wire, max comes before min, the reverse of the constructor's parameter order.
        // Both methods keep that order, so reordering only one of them would swap the two values.
        DataUtils.int16ToBytesBE(outData, idx, max);
        idx += 2;
        DataUtils.int16ToBytesBE(outData, idx, min);
        idx += 2;
        DataUtils.int16ToBytesBE(outData, idx, latency);
        idx += 2;
        DataUtils.int16ToBytesBE(outData, idx, timeout);

        return getSerializedLengthFromType();
    }

    @Override
	public void deserializeData(byte[] data, int startIndex)
    {
        int idx = startIndex;

        max = DataUtils.bytesToInt16BE(data, idx);
        idx += 2;
        min = DataUtils.bytesToInt16BE(data, idx);
        idx += 2;
        latency = DataUtils.bytesToInt16BE(data, idx);
        idx += 2;
        timeout = DataUtils.bytesToInt16BE(data, idx);
	}

}
