/*
 * Encodes and decodes a request whose only payload is a 4-byte big-endian starting record ID.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestStartGetRecs 
    extends AbRequest
{
    public long startingRecordID;
    
    public AbRequestStartGetRecs()
    {
        super(AbMessage.AB_START_GET_RECS, 4);
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
        // Only the low 32 bits of the long are sent.
        DataUtils.int32ToBytesBE(stream, startPos, (int)startingRecordID);
    }

    @Override
    protected void readBytes(byte[] stream, int startPos)
    {
        // The int is widened with its sign, so 0xFFFFFFFF on the wire reads back as -1.
        startingRecordID = (long)DataUtils.bytesToInt32BE (stream, startPos);
    }
}
