/*
 * Models the boot data-read reply: one status byte followed by a fixed 251-byte data block, giving
 * the 252-byte size.
 */
package com.telnonex.types.band.messages;

public class AbResponseBootDataRead extends AbResponse {

    public static final int BOOT_DATA_READ_MAX_PAYLOAD = 251;

    public byte status;
    public byte data[] = new byte[BOOT_DATA_READ_MAX_PAYLOAD];

    AbResponseBootDataRead(AbHeader head) {
        super(head);
    }

    public AbResponseBootDataRead() {
        super((byte) -91, BOOT_DATA_READ_MAX_PAYLOAD + 1);
    }

    protected void unpackResponse(byte[] rawData, int readIndex) {

        int offset = readIndex;

        status  = rawData[offset++];

        // Always copies 251 bytes regardless of header.len, so rawData needs at least readIndex +
        // 252 bytes or arraycopy throws.
        System.arraycopy(rawData, offset, data, 0, BOOT_DATA_READ_MAX_PAYLOAD);
    }

    @Override
    protected void fillBytes(byte[] stream, int index) {
        int offset = index;
        stream[offset++] = status;
        // Writes the whole buffer, so stream needs room for index + 252 bytes.
        System.arraycopy(data, 0, stream, offset, BOOT_DATA_READ_MAX_PAYLOAD);
    }
}
