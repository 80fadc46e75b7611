/*
 * Base of every request and response. It holds a DfuHeader and builds the wire form by having the
 * header write the first six bytes and the subclass write its payload after them. It also defines
 * the message ids shared by requests and responses, and the packet size limits.
 */
package com.telnonex.firmware.messages;

/** The top-level class of all DFU requests and
 * responses (including notification messages).  All requests/responses
 * include a header.  Not all sub-classes of DfuMessage include a payload.  
 */
public abstract class DfuMessage
{
    protected DfuMessage(int size)
    {
        // header is already non-null here, because field initializers run before the constructor
        // body.
        header.len = size;
    }

    protected DfuMessage(int id, int size)
    {
        this(size);
        header.id = id;
    }

    public byte[] getByteStream()
    {
        // header.len counts everything after the length field itself
        byte[] stream = new byte[header.len + DfuHeader.LEN_SIZE];
        header.fillBytes(stream);
        // The payload starts right after the id field; for example, header.len 10 gives a 14-byte
        // array with the payload in bytes 6..13.
        fillBytes(stream, DfuHeader.SIZE);
        return stream;
    }

    public abstract void fillBytes(byte[] stream, int startPos);

    // Size limits of a single AB protocol packet and its data payload.
    public static final int AB_PROTOCOL_MAX_PACKET_SIZE = 255;
    public static final int AB_PROTOCOL_MAX_DATA_PAYLOAD = AB_PROTOCOL_MAX_PACKET_SIZE - 3;
    public static final int MONITOR_DATA_PAYLOAD_SIZE = 252;


    
    public static final int HELLO             = 1;
    public static final int ERASE_FLASH       = 2;
    public static final int FLASH_UTILITY     = 3;
    public static final int WRITE_MEM         = 4;
    public static final int READ_MEM          = 5;
    public static final int BOOT_OP           = 6;
    public static final int NAK               = 255;
    
    public static final int READ_MEMORY_MAX_REQ = 252;
    public static final int WRITE_MEMORY_MAX_REQ = 246;
    
    public DfuHeader header = new DfuHeader();


}
