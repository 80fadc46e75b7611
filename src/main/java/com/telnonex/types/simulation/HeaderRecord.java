/*
 * Reads and writes the header that precedes each data record: its size, a type code and, in
 * version 3, a timestamp. The version chosen at construction decides how readData parses the
 * stream and whether hasTimestamp is true. The three-argument constructor builds a V3 header for
 * writing.
 */
package com.telnonex.types.simulation;

import com.telnonex.support.Logger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeaderRecord implements ObjectData
{
    private static final Logger log = Logger.getLogger(HeaderRecord.class);
    private int SIZE;
    private short TYPE;
    private double TIMEUTCSEC;
    private final HEADER_VERSION VERSION;


    private static final int VERSION_1_SIZE = 3; // length + type
    private static final int VERSION_3_SIZE = 14; // length + type + timestamp

    public static enum HEADER_VERSION
    {
        V1, V3
    }

    /**
     * For reading: the fields stay 0 until readData parses them in the layout of the given
     * version.
     */
    public HeaderRecord(HEADER_VERSION version)
    {
        VERSION = version;
    }

    public HeaderRecord(int recordSize, short recordType, double timestampUtcSeconds)
    {
        SIZE = recordSize;
        TYPE = recordType;
        TIMEUTCSEC = timestampUtcSeconds;

        // we never write out a Version 1 record
        VERSION = HEADER_VERSION.V3;
    }

    public short getRecordType()
    {
        return (TYPE);
    }

    public int getRecordSize()
    {
        return (SIZE);
    }

    public double getTimestamp()
    {
        return (TIMEUTCSEC);
    }

    public boolean hasTimestamp()
    {
        return (VERSION == HEADER_VERSION.V3);
    }

    /**
     * Writes an int size, a short type and a double timestamp, which is the 14-byte V3 layout,
     * whatever VERSION holds.
     */
    public void writeData(DataOutput dos)
    {
        try
        {
            dos.writeInt(SIZE);
            dos.writeShort(TYPE);
            dos.writeDouble(TIMEUTCSEC);
        } catch (IOException e)
        {
        }

    }

    @Override
    public int getSize()
    {
        return (VERSION == HEADER_VERSION.V1 ? VERSION_1_SIZE : VERSION_3_SIZE);
    }


    public boolean readData(DataInput dis)
    {
        boolean result = false;

        try
        {
            if (VERSION == HEADER_VERSION.V1)
            {
                // V1 fields are narrower; readShort and readByte sign-extend, so a stored type
                // byte of 0xFF becomes -1.
                SIZE = dis.readShort();
                TYPE = dis.readByte();
                // V1 has no timestamp, so it is set to 0.0 and hasTimestamp reports false.
                TIMEUTCSEC = 0.0;
            } else
            {
                SIZE = dis.readInt();
                TYPE = dis.readShort();
                TIMEUTCSEC = dis.readDouble();
            }

            result = true;

        } catch (Exception e)
        {
        	
        	log.error("readData Exception ",e);
        }

        return result;
    }

}
