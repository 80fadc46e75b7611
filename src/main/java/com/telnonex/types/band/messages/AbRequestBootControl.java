/*
 * Boot control request with a six-byte body: a command byte, an extra byte, then a four-byte
 * offset written and read with the DataUtils 32-bit big-endian helpers, in the same field order
 * both ways.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestBootControl extends AbRequest
{
    /**
     * Command codes run consecutively from 1, so CMD_FW_ACTIVATE is 7; they are ints and must be
     * cast to byte when stored in command.
     */
    public static final int CMD_SET_STORAGE_STREAM = 1;
    public static final int CMD_FW_STORE_OPEN = CMD_SET_STORAGE_STREAM + 1;
    public static final int CMD_FW_STORE_RESET = CMD_FW_STORE_OPEN + 1;
    public static final int CMD_FW_STORE_TELL = CMD_FW_STORE_RESET + 1;
    public static final int CMD_FW_STORE_SEEK = CMD_FW_STORE_TELL + 1;
    public static final int CMD_FW_STORE_CLOSE = CMD_FW_STORE_SEEK + 1;
    public static final int CMD_FW_ACTIVATE = CMD_FW_STORE_CLOSE + 1;

    public byte command;
    public byte extra;
    public int offset;

    public AbRequestBootControl()
    {
        super(AB_FPBOOT_CONTROL, 6);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = command;
        stream[startPos++] = extra;
        DataUtils.int32ToBytesBE(stream, startPos,  offset);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        command = stream[startPos++];
        extra = stream[startPos++];
        offset = DataUtils.bytesToInt32BE(stream, startPos);
    }
}
