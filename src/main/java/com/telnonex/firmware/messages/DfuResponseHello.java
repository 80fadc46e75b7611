/*
 * Parses the hello reply: a set of fixed fields, an application flash zone, then a counted list of
 * auxiliary zones. Each zone advances the read position by 12 bytes.
 */
package com.telnonex.firmware.messages;

import com.telnonex.firmware.FlashZoneInfo;
import com.telnonex.support.DataUtils;

public class DfuResponseHello extends DfuResponse
{
    public int hardwareVersion;
    public int bslSoftwareVersion;
    public int reserved1;
    public int maxAcceptableInboundBytes;
    public FlashZoneInfo appZone = new FlashZoneInfo();
    public FlashZoneInfo [] auxZones;
    public int auxZoneCount;

    DfuResponseHello(DfuHeader head)
    {
        super(head);
    }

    @Override
    protected void unpackResponse(byte[] rawData, int readIndex)
    {
        hardwareVersion = DataUtils.bytesToInt16(rawData, readIndex);
        readIndex += 2;

        // Masked so the byte reads as 0..255.
        bslSoftwareVersion = rawData[readIndex] & 0xFF;
        ++readIndex;

        reserved1 = rawData[readIndex] & 0xFF;  //might want to verify ==0?
        ++readIndex;

        maxAcceptableInboundBytes = DataUtils.bytesToInt32(rawData, readIndex);
        readIndex += 4;

        appZone.unpackStream(rawData, readIndex);
        // From offset 6: hardwareVersion is bytes 6-7, bslSoftwareVersion 8, reserved1 9,
        // maxAcceptableInboundBytes 10-13, appZone 14-25 and auxZoneCount 26-27.
        readIndex += 12;

        auxZoneCount =  DataUtils.bytesToInt16(rawData, readIndex);        
        readIndex += 2;
        
        // With auxZoneCount 2, the zones are read at bytes 28 and 40 and end at byte 52; a count
        // of 0 gives an empty array.
        auxZones =  new FlashZoneInfo [auxZoneCount];
        for (int i = 0; i < auxZoneCount; i++)
        {
            auxZones[i] = new FlashZoneInfo();
            auxZones[i].unpackStream(rawData, readIndex);
            readIndex += 12;
        }
    }
}
