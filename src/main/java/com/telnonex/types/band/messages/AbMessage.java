package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

/**
 * AbBaseMessage is the base class for a message that can be sent via wireless to the
 * band.
 *
 */
public abstract class AbMessage
{
    /*---------------------------------------------------------------------
    *                                 Constent Data Members
    *---------------------------------------------------------------------*/

    /*
    -- Protocol Message Identifiers --
    Highest bit in request ID indicates a response
    */

    static final byte AB_LOCAL_HELLO =       (byte) 27;

    /**
     * Package-private, unlike most ids, but AbRequest.getRequest still dispatches on it.
     */
    static final byte AB_CHANNEL_NEGOTIATE = (byte) 24; /* channel negotiation packet */

    public static final byte AB_HELLO =                  (byte) 1;
    public static final byte AB_SET_TIME =               (byte) 2;
    public static final byte AB_GET_TIME =               (byte) 3;
    public static final byte AB_APPEND_RECORD =          (byte) 4;
    public static final byte AB_SET_REC_FILTER =         (byte) 5;
    public static final byte AB_GET_RECS_FOR_TIME =      (byte) 6;
    public static final byte AB_START_GET_RECS =         (byte) 7;
    public static final byte AB_SET_CAL_TABLE =          (byte) 8;
    public static final byte AB_GET_MULTIPLE_RECS =      (byte) 9;
    public static final byte AB_SET_GOAL =               (byte) 10;
    public static final byte AB_NEXT_RECORD_LIST =       (byte) 11;

    public static final byte AB_SET_ALERT =              (byte) 12;
    public static final byte AB_GET_ALERT =              (byte) 13;
    public static final byte AB_SET_SMART_ALARM =        (byte) 14;
    public static final byte AB_SET_SMART_ALARM_LIST =   (byte) 28;
    public static final byte AB_GOODBYE =                (byte) 15;
    public static final byte AB_GET_FLASH_INFO =         (byte) 16;
    public static final byte AB_SET_CONTROL_REG =        (byte) 17;
    public static final byte AB_GET_CONTROL_REG =        (byte) 18;
    public static final byte AB_READ_MEMORY =            (byte) 19;
    public static final byte AB_WRITE_MEMORY =           (byte) 20;
    public static final byte AB_GET_CAL_TABLE =          (byte) 21;
    public static final byte AB_MONITOR_DATA =           (byte) 22;
    static final byte AB_MONITOR_IOCTL =                 (byte) 23;
    public static final byte AB_MONITOR_DIRECT_COMMAND  = (byte) 25;
    public static final byte AB_SET_NAP =                (byte) 26;

    public static final byte AB_WRITE_COMMAND_REG =      (byte) 32;
    public static final byte AB_READ_STATUS_REG =        (byte) 33;
    public static final byte AB_GET_SMART_ALARM =        (byte) 34;

    public static final byte AB_FPBOOT_CONTROL =         (byte) 35;
    public static final byte AB_FPBOOT_DATA_WRITE =      (byte) 36;
    public static final byte AB_FPBOOT_DATA_READ =       (byte) 37;

    public static final byte AB_SET_SLEEP_GOAL =         (byte) 38;
    public static final byte AB_RESTORE_TODAY_DATA =     (byte) 39;
    public static final byte AB_NEXT_RECORD_LIST_V2 =    (byte) 40;
    public static final byte AB_NEXT_RECORD_LIST_V3 =    (byte) 41;
    public static final byte AB_SET_TIME_V2 =            (byte) 42;
    public static final byte AB_SET_TIME_ZONES =         (byte) 43;
    public static final byte AB_SET_NEXT_DST_CHANGE =    (byte) 48;

    public static final byte AB_SET_HARDWARE_PERSONALIZATION = (byte) 49;

    /**
     * The request id range runs from 1 to 49, but the ids in it are not all contiguous.
     */
    protected static final byte _AB_FIRST_REQ_ =               (byte) 1;
    public static final byte _AB_LAST_REQ_ =                   (byte) 49;

    public static final byte AB_ECHO =                                (byte) 29;
    public static final byte AB_ECHO_REPLICATE =                      (byte) 30;

    /**
     * All bits set, so masking off the response bit does not make it a request id.
     */
    public static final byte AB_NAK =                                  (byte) 0xff;

    public static final int AB_PROTOCOL_MAX_PACKET_SIZE = 0xff;
    /**
     * A packet of 255 bytes less two header bytes and one checksum byte leaves 252 bytes for the
     * body.
     */
    public static final int AB_PROTOCOL_MAX_DATA_PAYLOAD = AB_PROTOCOL_MAX_PACKET_SIZE - 3;

    public static final int AB_PROTOCOL_VERSION = 13;

    public static final int AB_MINIMUM_SUPPORTED_PROTOCOL_VERSION = 11; //minimum protocol version the library is able to support

    public static final int MONITOR_DATA_PAYLOAD_SIZE = AB_PROTOCOL_MAX_DATA_PAYLOAD;

    /*
     This constant is for packet of type AB_WRITE_MEMORY.
     The requested data length is smaller than the maximum payload because the protocol
     datalength field (unlike other Datatypes) also contains the address.
     */
    public static final int WRITE_MEMORY_MAX_REQ = 246;

    //this constant is for packet of type AB_READ_MEMORY.
    public static final int READ_MEMORY_MAX_REQ = AB_PROTOCOL_MAX_DATA_PAYLOAD;


    /*---------------------------------------------------------------------
    *                             Non-Constent Data Members
    *---------------------------------------------------------------------*/

    public AbHeader header = new AbHeader();

    /*---------------------------------------------------------------------
    *                                 Constructors
    *---------------------------------------------------------------------*/

    protected AbMessage(int len_)
    {
        // The length counts body bytes only; the header and the checksum are added in
        // getByteStream.
        header.len = len_;
    }

    protected AbMessage(byte id_, int len_)
    {
        this(len_);
        header.id = id_;
    }

    /*---------------------------------------------------------------------
    *                                 Public Non-Static Methods
    *---------------------------------------------------------------------*/

    /**
     * These methods must be overridden by subclasses
     */
    protected abstract void readBytes(byte[] stream, int startPos);
    /**
     * Subclasses write exactly header.len body bytes starting at startPos, which is just after the
     * header.
     */
    protected abstract void fillBytes(byte[] stream, int startPos);

    /**
     * Returns the byte form of the message so that it can be sent over the wire to the band.
     */
    public byte[] getByteStream()
    {
        // Example: a 3-byte body gives 3 + 2 + 1 = 6 bytes, and the last byte is left for the
        // checksum.
        byte[] stream = new byte[header.len + AbHeader.SIZE + 1];
        
        header.fillBytes(stream);
        // The header must be written first because subclass bodies start at offset AbHeader.SIZE.
        fillBytes(stream, AbHeader.SIZE);

        //add the data checksum in the next byte position.
        DataUtils.addChecksum(stream);
        
        return stream;
    }
}
