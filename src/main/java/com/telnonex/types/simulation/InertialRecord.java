/*
 * Holds one inertial sample, sixteen doubles in named groups plus a sequence byte, and reads or
 * writes it through DataInput and DataOutput. writeData, readData and getSize must agree on the
 * same field order and count. The groups go in RX to GZ order, and SEQ comes last.
 */
package com.telnonex.types.simulation;

import com.telnonex.support.Logger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Fixed 137-byte body: the timestamp, sixteen doubles, then the SEQ byte last.
 */
public class InertialRecord extends CannedRecordData implements ObjectData
{
    private static final Logger log = Logger.getLogger(InertialRecord.class);

    /**
     * The constructor does not take this value, so a constructed record writes 0 here; readData
     * sets it.
     */
    private byte SEQ;
    private double RX;
    private double RY;
    private double RZ;
    private double EP;
    private double ER;
    private double EY;
    private double QX;
    private double QY;
    private double QZ;
    private double QW;
    private double UX;
    private double UY;
    private double UZ;
    private double GX;
    private double GY;
    private double GZ;

    /**
     * There is no no-argument constructor, so readData is called on an existing instance and
     * overwrites all of its fields.
     */
    public InertialRecord(double timeUtcSec, double rx, double ry, double rz,
                          double ep, double er, double ey, double qx, double qy, double qz, double qw,
                          double ux, double uy, double uz, double gx, double gy, double gz)
    {
        super(CannedRecordData.INERTIAL_RECORD, timeUtcSec);
        RX = rx;
        RY = ry;
        RZ = rz;
        EP = ep;
        ER = er;
        EY = ey;
        QX = qx;
        QY = qy;
        QZ = qz;
        QW = qw;
        UX = ux;
        UY = uy;
        UZ = uz;
        GX = gx;
        GY = gy;
        GZ = gz;
    }

    /**
     * Each double takes 8 bytes in big-endian order, as DataOutput defines.
     */
    @Override
    public void writeData(DataOutput dos)
    {
        try
        {
            // The order here is the wire order; readData reads in exactly the same sequence, so
            // adding a field means changing both methods and getSize.
            dos.writeDouble(timestamp);
            dos.writeDouble(RX);
            dos.writeDouble(RY);
            dos.writeDouble(RZ);
            dos.writeDouble(EP);
            dos.writeDouble(ER);
            dos.writeDouble(EY);
            dos.writeDouble(QX);
            dos.writeDouble(QY);
            dos.writeDouble(QZ);
            dos.writeDouble(QW);
            dos.writeDouble(UX);
            dos.writeDouble(UY);
            dos.writeDouble(UZ);
            dos.writeDouble(GX);
            dos.writeDouble(GY);
            dos.writeDouble(GZ);
            dos.writeByte(SEQ);
        } catch (IOException e)
        {
        }
    }

    @Override
    public int getSize()
    {
        // 17 doubles * 8 + 1 byte = 137.
        return (8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 1);
    }

    @Override
    public boolean readData(DataInput dis)
    {
        boolean result = false;

        // On a short stream the exception is logged and false is returned; fields read before the
        // end keep their new values.
        try
        {
            timestamp = dis.readDouble();
            RX = dis.readDouble();
            RY = dis.readDouble();
            RZ = dis.readDouble();
            EP = dis.readDouble();
            ER = dis.readDouble();
            EY = dis.readDouble();
            QX = dis.readDouble();
            QY = dis.readDouble();
            QZ = dis.readDouble();
            QW = dis.readDouble();
            UX = dis.readDouble();
            UY = dis.readDouble();
            UZ = dis.readDouble();
            GX = dis.readDouble();
            GY = dis.readDouble();
            GZ = dis.readDouble();
            SEQ = dis.readByte();

            // Reached only after SEQ, the last byte, has been read.
            result = true;

        } catch (Exception e)
        {
            log.error("readData Exception: " + e.getMessage(), e);
        }

        return result;
    }
}
