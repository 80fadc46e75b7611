/*
 * Holds the boot-control reply: a status byte, an extra byte, two 4-byte big-endian image values
 * and a 2-byte CRC, 12 bytes in all, decoded and encoded in the same order.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbResponseBootControl extends AbResponse {
    public byte status;
    public byte extra;
    public int imageCurOfs;
    public int imageLen;
    public short imageCrc;

    AbResponseBootControl(AbHeader head) {
        super(head);
    }

    public AbResponseBootControl() {
        super((byte) -93, 12);
    }

    protected void unpackResponse(byte[] rawData, int readIndex) {

        // Forces the header length to the fixed 12 bytes, whatever the received header claimed, so
        // later writes use the full layout.
        header.len = 12;

        int offset = readIndex;

        status = rawData[offset++];
        extra  = rawData[offset++];
        // Offsets: status 0, extra 1, imageCurOfs 2-5, imageLen 6-9, CRC 10-11.
        imageCurOfs = DataUtils.bytesToInt32BE(rawData, offset);
        offset += 4;
        imageLen = DataUtils.bytesToInt32BE(rawData, offset);
        offset += 4;
        // The CRC is kept as a short, and fillBytes writes its two bytes back high byte first.
        imageCrc = (short)DataUtils.bytesToInt16BE(rawData, offset);
    }

    @Override
    protected void fillBytes(byte[] stream, int index) {
        int offset = index;
        stream[offset++] = status;
        stream[offset++] = extra;
        DataUtils.int32ToBytesBE(stream, offset, imageCurOfs);
        offset += 4;
        DataUtils.int32ToBytesBE(stream, offset, imageLen);
        offset += 4;
        // Writes the CRC as 2 bytes, big-endian, ending the 12-byte payload.
        stream[offset++] = (byte)(imageCrc >> 8);
        stream[offset] = (byte)imageCrc;
    }
}
