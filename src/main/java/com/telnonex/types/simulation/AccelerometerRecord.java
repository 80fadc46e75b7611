/*
 * Holds one three-axis accelerometer sample with a timestamp, and reads or writes it as a fixed
 * 33-byte binary body through DataInput and DataOutput. writeData and readData use the same field
 * order and negate Y on both sides, so a written record reads back with the same values. INTERVAL
 * is kept only in memory and shown by toString; it is not part of the binary body.
 */
package com.telnonex.types.simulation;

import com.telnonex.support.Logger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AccelerometerRecord extends CannedRecordData implements ObjectData
{
    private static final Logger log = Logger.getLogger(AccelerometerRecord.class);
    private double X;
    private double Y;
    private double Z;
    /**
     * Written and read as a single byte; it stays 0 when the INTERVAL constructor is used.
     */
    private byte SEQ;
    /**
     * Not serialized, so readData leaves it as it was; it stays 0 when the SEQ constructor is
     * used.
     */
    private double INTERVAL;

    /**
     * Used before readData; the timestamp starts at 0 until readData fills in every serialized
     * field.
     */
    public AccelerometerRecord()
    {
        super(CannedRecordData.ACCELEROMETER_RECORD, 0);
    }

    public AccelerometerRecord(double timeUtcSec, double x, double y,
                               double z, byte seq)
    {
        super(CannedRecordData.ACCELEROMETER_RECORD, timeUtcSec);
        X = x;
        Y = y;
        Z = z;
        SEQ = seq;
    }

    public AccelerometerRecord(double timeUtcSec, double x, double y,
                               double z, double INTERVAL)
    {
        super(CannedRecordData.ACCELEROMETER_RECORD, timeUtcSec);
        X = x;
        Y = y;
        Z = z;
        this.INTERVAL = INTERVAL;
    }

    public double getInterval()
    {
        return INTERVAL;
    }

    public void setInterval(double interval)
    {
        INTERVAL = interval;
    }

    /**
     * Returns a new three-element array {X, Y, Z} on each call.
     */
    public double[] getSample()
    {
        double[] values = {X, Y, Z};

        return values;
    }

    @Override
    public void writeData(DataOutput dos)
    {
        try
        {
            dos.writeDouble(timestamp);
            dos.writeDouble(X);
            dos.writeDouble(-Y);    // the Y axis is stored inverted
            dos.writeDouble(Z);
            dos.writeByte(SEQ);

        } catch (IOException ioe)
        {
            // The failure is only logged, so the caller gets no sign that the body was cut short.
            log.error("write error", ioe);
        }
    }

    @Override
    public int getSize()
    {
        return 8 + 8 + 8 + 8 + 1;    // double + double + double + double + byte
    }

    @Override
    public boolean readData(DataInput dis)
    {
        boolean success = false;

        try
        {
            timestamp = dis.readDouble();
            X = dis.readDouble();
            Y = dis.readDouble();
            Z = dis.readDouble();

            // writeData negates Y the same way, so Y survives a write and read cycle.
            Y = -Y;     // the Y axis is stored inverted

            SEQ = dis.readByte();
            success = true;

        } catch (Exception e)
        {
            log.error("AccelerometerRecord readData got Exception: " + e.getMessage(), e);
        }

        return (success);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("timeUtcSec: ").append(timestamp);
        sb.append(" INTERVAL: ").append(INTERVAL);
        sb.append(" X: ").append(X);
        sb.append(" Y: ").append(Y);
        sb.append(" Z: ").append(Z);

        return (sb.toString());
    }

}
