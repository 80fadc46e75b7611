/*
 * Writes and reads the six-byte message header: a 4-byte length at offset 0 followed by a 2-byte
 * id at offset 4. fillBytes and unpack use the same offsets and the same DataUtils helpers, so
 * each undoes the other.
 */
package com.telnonex.firmware.messages;

import com.telnonex.support.DataUtils;

/** The header prepended to every request/response and notification message */
public class DfuHeader
{
    public static final int LEN_SIZE = 4;
    public static final int ID_SIZE = 2;
    public static final int SIZE = LEN_SIZE + ID_SIZE;

    /**
     * Counts the bytes after the length field itself, that is the id plus the payload.
     */
    public int len;
    public int id;

    void fillBytes(byte[] stream)
    {
        int offset = 0;
        DataUtils.int32ToBytes(stream, offset, len);
        offset += LEN_SIZE;
        DataUtils.int16ToBytes(stream, offset, id);
    }

    void unpack(byte[] rawData)
    {
        int readIndex = 0;  // The starting offset in the byte array raw data.

        len = DataUtils.bytesToInt32(rawData, readIndex);
        readIndex += LEN_SIZE;

        id = DataUtils.bytesToInt16(rawData, readIndex);
    }
}
