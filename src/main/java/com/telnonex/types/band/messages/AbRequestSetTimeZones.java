/*
 * Encodes and decodes the set-time-zones request: a 2-byte preamble holding the zone count and the
 * per-zone record size, followed by one fixed 14-byte record per TimeZoneConfig. The array
 * constructor sizes the payload from the array it is given. The no-argument constructor reserves
 * room for MAX_TIME_ZONES records and leaves count and configs for readBytes to fill. fillBytes
 * and readBytes walk the same field order, so the two stay byte-compatible.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.TimeZoneConfig;

public class AbRequestSetTimeZones 
    extends AbRequest
{
    public int count;
    public final int configSize;
    public TimeZoneConfig[] configs;
    
    private static final int BYTES_OTHER = 2;
    private static final int BYTES_PER_TIME_ZONE = 14;
    public static final int MAX_TIME_ZONES = 5;
    
    public AbRequestSetTimeZones()
    {
        // Reserves the largest payload, 14 * 5 + 2 = 72 bytes.
        super(AbMessage.AB_SET_TIME_ZONES, BYTES_PER_TIME_ZONE * MAX_TIME_ZONES + BYTES_OTHER);
        configSize = BYTES_PER_TIME_ZONE;
    }

    public AbRequestSetTimeZones(TimeZoneConfig[] tzs)
    {
        // The payload size is exact for the array given: three zones give 3 * 14 + 2 = 44 bytes.
        super(AbMessage.AB_SET_TIME_ZONES, tzs.length * BYTES_PER_TIME_ZONE + BYTES_OTHER);
        count = tzs.length;
        configSize = BYTES_PER_TIME_ZONE;
        configs = tzs;
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
        int pos = startPos;
        stream[pos++] = (byte)count;
        stream[pos++] = (byte)configSize;
        
        for (TimeZoneConfig tz : configs)
        {
            // Record layout: id at 0, offset at 1-4, DST flag at 5, next change at 6-9 and new
            // offset at 10-13. The check below throws if the writes drift from 14 bytes.
            int startTz = pos;
            stream[pos++] = (byte)tz.timezoneId;
            DataUtils.int32ToBytesBE(stream, pos, tz.offsetFromGmtSeconds);
            pos += 4;
            stream[pos++] = (byte)(tz.isDst ? 1 : 0);
            DataUtils.int32ToBytesBE(stream, pos, tz.nextTimeChangeEpoch);
            pos += 4;
            DataUtils.int32ToBytesBE(stream, pos, tz.newOffsetFromGmtSeconds);
            pos += 4;
            if (pos != (startTz + BYTES_PER_TIME_ZONE))
                throw new AssertionError();
        }
    }
    

    @Override
    protected void readBytes(byte[] stream, int startPos)
    {
        int pos = startPos;
        count = stream[pos++];
        // Rejects a stream whose record-size byte differs from 14, since the fixed-offset parsing
        // below would misread it.
        if (BYTES_PER_TIME_ZONE != stream[pos++])
            throw new AssertionError();
        
        configs = new TimeZoneConfig[count];

        for (int i = 0; i < count; i++)
        {
            TimeZoneConfig tz = new TimeZoneConfig();
            // The id byte is masked so it reads as 0-255.
            tz.timezoneId = stream[pos++] & 0xFF;
            tz.offsetFromGmtSeconds = DataUtils.bytesToInt32BE(stream, pos);
            pos += 4;
            tz.isDst = stream[pos++] != 0;
            tz.nextTimeChangeEpoch = DataUtils.bytesToInt32BE(stream, pos);
            pos += 4;
            tz.newOffsetFromGmtSeconds = DataUtils.bytesToInt32BE(stream, pos);
            pos += 4;
            configs[i] = tz;
        }
    }
}
