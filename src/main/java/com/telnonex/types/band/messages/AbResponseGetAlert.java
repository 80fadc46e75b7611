/*
 * Maps the get-alert reply onto an AlertConfig: type and day-mask bytes, then start time, stop
 * time, duration and threshold as 2-byte big-endian values. The 10 bytes are read and written in
 * the same order.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.AlertConfig;

public class AbResponseGetAlert extends AbResponse
{
    public AlertConfig data = new AlertConfig();

    AbResponseGetAlert(AbHeader head) 
    {
        super(head);
    }
    
    public AbResponseGetAlert()
    {
        // A size of 10 covers the 2 single bytes plus four 2-byte fields.
        super((byte) -115,10);
    }
    
    @Override
    protected void unpackResponse(byte[] rawData, int readIndex)
    {
        // Offsets: type 0, dayMask 1, start 2-3, stop 4-5, duration 6-7, threshold 8-9.
        int pos = readIndex;
        data.type = rawData[pos++];
        data.dayMask = rawData[pos++];
        data.startTimeMins = DataUtils.bytesToInt16BE(rawData, pos);
        pos += 2;
        data.stopTimeMins = DataUtils.bytesToInt16BE(rawData, pos);
        pos += 2;
        data.durationMins = DataUtils.bytesToInt16BE(rawData, pos);
        pos += 2;
        data.threshold = DataUtils.bytesToInt16BE(rawData, pos);
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
        int pos = startPos;
        stream[pos++] = data.type;
        stream[pos++] = data.dayMask;
        DataUtils.int16ToBytesBE(stream, pos, data.startTimeMins);
        pos += 2;
        DataUtils.int16ToBytesBE(stream, pos, data.stopTimeMins);
        pos += 2;
        DataUtils.int16ToBytesBE(stream, pos, data.durationMins);
        pos += 2;
        DataUtils.int16ToBytesBE(stream, pos, data.threshold);
    }

}
