/*
 * Holds one magnetometer sample, three axis values and three heading figures, with its timestamp,
 * and reads or writes it as seven doubles through DataInput and DataOutput. Both methods use the
 * same order, timestamp first, and getSize reports the 56 bytes that order takes.
 */
package com.telnonex.types.simulation;

import com.telnonex.support.Logger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MagnetometerRecord extends CannedRecordData implements ObjectData
{
    private static final Logger log = Logger.getLogger(MagnetometerRecord.class);

    private double X;
    private double Y;
    private double Z;
    private double MAGNETIC_HEADING_DEGREES;
    private double TRUE_HEADING_DEGREES;
    private double HEADING_ACCURACY_DEGREES;


    /**
     * There is no no-argument constructor, so reading overwrites an instance built with this one.
     */
    public MagnetometerRecord(double timeUtcSec, double x, double y,
                              double z, double magneticHeadingDegrees,
                              double trueHeadingDegrees, double headingAccuracyDegrees)
    {
        super(CannedRecordData.MAGNETOMETER_RECORD, timeUtcSec);
        X = x;
        Y = y;
        Z = z;
        MAGNETIC_HEADING_DEGREES = magneticHeadingDegrees;
        TRUE_HEADING_DEGREES = trueHeadingDegrees;
        HEADING_ACCURACY_DEGREES = headingAccuracyDegrees;
    }


    @Override
    public void writeData(DataOutput dos)
    {
        try
        {
            // Same field order as readData.
            dos.writeDouble(timestamp);
            dos.writeDouble(X);
            dos.writeDouble(Y);
            dos.writeDouble(Z);
            dos.writeDouble(MAGNETIC_HEADING_DEGREES);
            dos.writeDouble(TRUE_HEADING_DEGREES);
            dos.writeDouble(HEADING_ACCURACY_DEGREES);
        } catch (IOException e)
        {
        }
    }

    @Override
    public int getSize()
    {
        // Seven doubles of 8 bytes make 56 bytes.
        return 8 + 8 + 8 + 8 + 8 + 8 + 8;
    }


    @Override
    public boolean readData(DataInput dis)
    {
        boolean result = false;

        // A stream that ends early throws inside this block; the error is logged, false is
        // returned, and fields already read keep their new values.
        try
        {
            timestamp = dis.readDouble();
            X = dis.readDouble();
            Y = dis.readDouble();
            Z = dis.readDouble();
            MAGNETIC_HEADING_DEGREES = dis.readDouble();
            TRUE_HEADING_DEGREES = dis.readDouble();
            HEADING_ACCURACY_DEGREES = dis.readDouble();

            result = true;

        } catch (Exception e)
        {
            log.error("readData Exception: " + e.getMessage(), e);
        }

        return result;
    }

}
