/*
 * Represents the boot data-write reply, whose whole payload is one status byte.
 */
package com.telnonex.types.band.messages;

public class AbResponseBootDataWrite extends AbResponse {
    public byte status;

    AbResponseBootDataWrite(AbHeader head) {
        super(head);
    }

    public AbResponseBootDataWrite() {
        super((byte) -92, 1);
    }

    protected void unpackResponse(byte[] rawData, int readIndex) {

        // Pins the header length to 1, whatever the received header claimed.
        header.len = 1;

        int offset = readIndex;

        status  = rawData[offset++];

    }

    @Override
    protected void fillBytes(byte[] stream, int index) {
        int offset = index;
        stream[offset++] = status;
    }
}
