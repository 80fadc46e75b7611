/*
 * Holds a key with either a text or a byte-array value. It reads or writes the record as a
 * timestamp, a fixed 32-byte zero-padded key, a 4-byte value length and then the value bytes. When
 * both values are set, DATA takes precedence over VALUE, and readData always stores the value in
 * DATA. Timestamps are in seconds, taken from the current time in milliseconds and scaled by
 * SEC_PER_MILLISEC.
 */
package com.telnonex.types.simulation;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MetaDataRecord extends CannedRecordData implements ObjectData
{
    private static final double SEC_PER_MILLISEC = (1.0 / 1000.0);
    /**
     * Upper bound on each read and on the first buffer allocation in readValue.
     */
    private static final int READ_CHUNK_SIZE = 8192;
    private String KEY;    // max 31 chars, Cstring, always with a trailer \0
    private String VALUE;
    private byte[] DATA;

    public MetaDataRecord(String key, String value)
    {
        super(CannedRecordData.METADATA_RECORD, System.currentTimeMillis() * SEC_PER_MILLISEC);
        KEY = key;
        VALUE = value;
        DATA = null;
    }

    /**
     * Copies the array, so later changes to the caller's array do not reach this record.
     */
    public MetaDataRecord(String key, byte[] value)
    {
        super(CannedRecordData.METADATA_RECORD, System.currentTimeMillis() * SEC_PER_MILLISEC);
        KEY = key;
        final int dataLen = value.length;
        DATA = new byte[dataLen];
        System.arraycopy(value, 0, DATA, 0, dataLen);
        VALUE = null;
    }

    /**
     * For reading; KEY and both values stay null until readData fills KEY and DATA.
     */
    public MetaDataRecord()
    {
        super(CannedRecordData.METADATA_RECORD, System.currentTimeMillis() * SEC_PER_MILLISEC);
    }

    /**
     * Encodes KEY as UTF-8 and copies at most 32 bytes; byte 31 is then forced to zero, so at most
     * 31 key bytes survive. For example, a 40-byte key keeps its first 31 bytes, and a 5-byte key
     * is followed by 27 zeros.
     */
    private byte[] getKeyBytes()
    {
        // create a fixed 32 byte array, and zero-pad it
        byte[] result = new byte[32];
        byte[] keyBytes = null;
        try
        {
            keyBytes = KEY.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e)
        {
        }
        int keyEnd = Math.min(keyBytes.length, 32);
        System.arraycopy(keyBytes, 0, result, 0, keyEnd);
        result[31] = 0;
        return result;
    }

    /**
     * DATA is returned itself, not a copy; VALUE is encoded as UTF-8 on each call; with neither
     * set, the result is null.
     */
    public byte[] getValueBytes()
    {
        byte[] result = null;

        if (DATA != null)
        {
            result = DATA;
        } else if (VALUE != null)
        {
            try
            {
                result = VALUE.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e)
            {
            }
        }

        return result;
    }

    public int getValueLength()
    {
        int result = 0;

        if (DATA != null)
        {
            result = DATA.length;
        } else if (VALUE != null)
        {
            // Counts the UTF-8 bytes that writeData writes.
            result = getValueBytes().length;
        }

        return result;
    }

    public String getKey()
    {
        return KEY;
    }


    @Override
    public void writeData(DataOutput dos)
    {
        try
        {
            dos.writeDouble(timestamp);
            dos.write(getKeyBytes());
            byte[] value = getValueBytes();
            // With no value, a zero length follows the key, as readData always reads one.
            dos.writeInt(value != null ? value.length : 0);
            if (value != null)
            {
                dos.write(value);
            }
        } catch (IOException e)
        {
        }
    }

    @Override
    public int getSize()
    {
        // For example, a 10-byte value gives 8 + 32 + 4 + 10 = 54.
        return 8 + 32 + 4 + getValueLength();
    }


    @Override
    public boolean readData(DataInput dis)
    {
        boolean success = false;
        try
        {
            timestamp = dis.readDouble();
            byte[] keyBytes = new byte[32];
            dis.readFully(keyBytes);
            // Decodes the bytes up to the first zero as UTF-8, so padding zeros are dropped.
            int keyLen = 0;
            while (keyLen < keyBytes.length && keyBytes[keyLen] != 0)
            {
                keyLen++;
            }
            KEY = new String(keyBytes, 0, keyLen, "UTF-8");
            int valLength = dis.readInt();
            // Rejected before readValue, which would otherwise size its chunk array from a
            // negative length.
            if (valLength < 0)
            {
                throw new IOException("invalid value length: " + valLength);
            }
            DATA = readValue(dis, valLength);

            success = true;
        } catch (Exception e)
        {
        }

        return success;
    }

    private static byte[] readValue(DataInput dis, int length) throws IOException
    {
        // Caps the first allocation at 8192 bytes, so a large length read from the stream is
        // backed by memory only as bytes actually arrive.
        int chunkSize = Math.min(length, READ_CHUNK_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        // For example, a length of 20000 reads 8192, 8192, then 3616 bytes; a length of 0 skips
        // the loop and returns an empty array.
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            dis.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

}
