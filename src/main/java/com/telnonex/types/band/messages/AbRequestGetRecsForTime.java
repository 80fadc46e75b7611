/*
 * Four-byte body holding epochStartTime, written and read at startPos with the DataUtils 32-bit
 * big-endian helpers, so the two directions match.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestGetRecsForTime extends AbRequest
{
    public int epochStartTime;

    public AbRequestGetRecsForTime()
    {
        super(AbMessage.AB_GET_RECS_FOR_TIME, 4);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        DataUtils.int32ToBytesBE(stream, startPos, epochStartTime);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        epochStartTime = DataUtils.bytesToInt32BE(stream, startPos);
    }
}
