/*
 * Decodes and encodes the flash-info reply. A manufacturer byte and eight 4-byte big-endian
 * counters form a 33-byte base. An optional 9-byte tail carries two 2-byte page fields, a 4-byte
 * record id and a page offset byte. unpackResponse and fillBytes both include the tail only when
 * header.len is at least 42, so what is written mirrors what the header length allows. getMinLen
 * supplies the base size used by the constructor and by both checks.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbResponseGetFlashInfo extends AbResponse
{
    public byte manufacturerCode;  // char
    public int sectorCount;
    public int sectorSize;
    public int auSize;
    public int writtenAuCount;
    public int availableAuCount;
    public int totalAuCount;
    public int firstAvailableAu;
    public int erasableSectorCount;
    public short pageHead;
    public short pageTail;
    public long nextRecordId;
    public byte headPageOffset;

    AbResponseGetFlashInfo(AbHeader head) 
    {
        super(head);
    }

    public AbResponseGetFlashInfo()
    {
        // The size is the 33-byte base, without the optional tail.
        super((byte) 16, getMinLen());
    }

    /**
     * 33 bytes is 1 + 8 * 4 for the base fields plus 2 + 2 + 4 + 1 for the page fields... 1 + 32 =
     * 33 covers only the base, so the extended fields are guarded by this length plus 9.
     */
    public static final int getMinLen()
    {
        return 33;
    }    

    @Override
    protected void unpackResponse(byte[] rawData, int readIndex)
    {
        // Base offsets: manufacturer 0, then the eight counters at 1, 5, 9, 13, 17, 21, 25 and 29,
        // ending at byte 33.
        int pos = readIndex;

        manufacturerCode = rawData[pos++];
        sectorCount = DataUtils.bytesToInt32BE(rawData, pos);
        pos += 4;
        sectorSize = DataUtils.bytesToInt32BE(rawData, pos);
        pos += 4;
        auSize = DataUtils.bytesToInt32BE(rawData, pos);
        pos += 4;
        writtenAuCount = DataUtils.bytesToInt32BE(rawData, pos);
        pos += 4;
        availableAuCount = DataUtils.bytesToInt32BE(rawData, pos);
        pos += 4;
        totalAuCount = DataUtils.bytesToInt32BE(rawData, pos);
        pos += 4;
        firstAvailableAu = DataUtils.bytesToInt32BE(rawData, pos);
        pos += 4;
        erasableSectorCount = DataUtils.bytesToInt32BE(rawData, pos);
        pos += 4;
        // Page and record fields are only read when the header claims at least 42 bytes; shorter
        // replies leave them unchanged.
        if (header.len >= getMinLen() + 9)
        {
            // Tail offsets: pageHead 33-34, pageTail 35-36, nextRecordId 37-40, headPageOffset 41.
            pageHead = (short)DataUtils.bytesToInt16BE(rawData, pos);
            pos += 2;
            pageTail = (short)DataUtils.bytesToInt16BE(rawData, pos);
            pos += 2;
            nextRecordId = (long)DataUtils.bytesToInt32BE(rawData, pos);
            // Masks off sign extension so the id is unsigned: bytes FF FF FF FF give int -1, which
            // becomes 4294967295.
            nextRecordId &= 0xFFFFFFFFL;
            pos += 4;
            headPageOffset = rawData[pos++];
        }
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
        int pos = startPos;
   
        stream[pos++] = manufacturerCode;
        DataUtils.int32ToBytesBE(stream, pos, sectorCount);
        pos += 4;
        DataUtils.int32ToBytesBE(stream, pos, sectorSize);
        pos += 4;
        DataUtils.int32ToBytesBE(stream, pos, auSize);
        pos += 4;
        DataUtils.int32ToBytesBE(stream, pos, writtenAuCount);
        pos += 4;
        DataUtils.int32ToBytesBE(stream, pos, availableAuCount);
        pos += 4;
        DataUtils.int32ToBytesBE(stream, pos, totalAuCount);
        pos += 4;
        DataUtils.int32ToBytesBE(stream, pos, firstAvailableAu);
        pos += 4;
        DataUtils.int32ToBytesBE(stream, pos, erasableSectorCount);
        pos += 4;
        // Uses the same 42-byte test as unpackResponse, so a 33-byte header writes only the base
        // fields.
        if (header.len >= getMinLen() + 9)
        {
            DataUtils.int16ToBytesBE(stream, pos, (int)pageHead);
            pos += 2;
            DataUtils.int16ToBytesBE(stream, pos, (int)pageTail);
            pos += 2;
            // Only the low 32 bits go out, reversing the mask applied when reading.
            DataUtils.int32ToBytesBE(stream, pos, (int)nextRecordId);
            pos += 4;
            stream[pos++] = headPageOffset;
        }
    }
}
