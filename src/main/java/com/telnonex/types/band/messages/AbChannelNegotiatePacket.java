/*
 * Plain holder for one channel negotiation entry: an id, a length, a payload buffer of
 * AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD (255 - 3 = 252) bytes and a checksum byte. Each id
 * constant has a length constant with a matching name; for example, the hardware version entry is
 * two bytes.
 */
package com.telnonex.types.band.messages;

public class AbChannelNegotiatePacket
{
    // Channel Id's
    public static final byte AB_CHANNEG_ID_PROTOCOL =          (byte) 1;
    public static final byte AB_CHANNEG_ID_HW_VERSION =        (byte) 2;
    public static final byte AB_CHANNEG_ID_SUPPORTED_FSK =     (byte) 3;

    // Channel Id byte sizes
    public static final byte AB_CHANNEG_ID_PROTOCOL_LEN =      (byte) 1;
    public static final byte AB_CHANNEG_ID_HW_VERSION_LEN =    (byte) 2;
    public static final byte AB_CHANNEG_ID_SUPPORTED_FSK_LEN = (byte) 1;

    private static final byte AB_CHANNEG_PROTOCOL_VERSION =          (byte) 1;

    private static final int AB_CHANNEG_MAX_PKT_SIZE = AbMessage.AB_PROTOCOL_MAX_PACKET_SIZE;
    private static final int AB_CHANNEG_MAX_DATA_PAYLOAD = AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD;

    public byte mId;
    public byte mLen;
    public byte[] data = new byte[AB_CHANNEG_MAX_DATA_PAYLOAD];
    public byte mChecksum;
}
