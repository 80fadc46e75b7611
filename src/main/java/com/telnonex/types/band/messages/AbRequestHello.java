/*
 * Hello request carrying three single-byte fields in a fixed order: host protocol version,
 * platform id, then the requested maximum FSK frequency. readBytes and fillBytes use the same
 * order, and the body length of 3 passed to the constructor must change with any added field.
 */
package com.telnonex.types.band.messages;

public class AbRequestHello extends AbRequest
{
    /*OS platform Id's*/
    public static final byte PLATFORM_UNDEFINED =       (byte) 0;
    /**
     * Platform ids run from 0 to 6; the value sent is whatever platformIdentifier holds, with no
     * check against this set.
     */
    public static final byte PLATFORM_IPHONE =          (byte) 1;
    public static final byte PLATFORM_MAC =             (byte) 2;
    public static final byte PLATFORM_WINDOWS =         (byte) 3;
    public static final byte PLATFORM_OTHER_MOBILE =    (byte) 4;
    public static final byte PLATFORM_OTHER_PC =        (byte) 5;
    public static final byte PLATFORM_ANDROID =         (byte) 6;

    /*
     - host protocol version
     */
    public byte hostProtocolVersion;

    public byte platformIdentifier;  //OS Platform Id

    public byte hostReqBandMaxFSKFreq;

    public AbRequestHello()
    {
        super(AbMessage.AB_HELLO, 3);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        hostProtocolVersion = stream[startPos++];
        platformIdentifier = stream[startPos++];
        hostReqBandMaxFSKFreq = stream[startPos++];
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = hostProtocolVersion;
        stream[startPos++] = platformIdentifier;
        stream[startPos++] = hostReqBandMaxFSKFreq;
    }
}
