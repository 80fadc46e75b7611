/*
 * Holds one GPS fix, with position, altitude, course, speed and the two accuracy figures, plus its
 * timestamp. It reads or writes the fix as eight consecutive doubles through DataInput and
 * DataOutput. writeData and readData use the same order, timestamp first, and getSize reports the
 * resulting 64 bytes, so changing one of the three means changing all of them.
 */
package com.telnonex.types.simulation;

import com.telnonex.support.Logger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GPSRecord extends CannedRecordData implements ObjectData
{
    private static final Logger log = Logger.getLogger(GPSRecord.class);

    private double LONGITUDE_DEGREES;
    private double LATITUDE_DEGREES;
    private double ALTITUDE_METERS;
    private double COURSE_DEGREES;
    private double SPEED_METERS_PER_SECOND;
    private double HORIZ_ACCURACY_METERS;
    private double VERT_ACCURACY_METERS;


    /**
     * Values are stored as given, with no range checks on latitude, longitude or course.
     */
    public GPSRecord(double timeUtcSec, double longitudeDegrees,
                     double latitudeDegrees, double altitudeMeters,
                     double courseDegrees, double speedMetersPerSecond,
                     double horizAccuracyMeters, double vertAccuracyMeters)
    {
        super(CannedRecordData.GPS_RECORD, timeUtcSec);
        LONGITUDE_DEGREES = longitudeDegrees;
        LATITUDE_DEGREES = latitudeDegrees;
        ALTITUDE_METERS = altitudeMeters;
        COURSE_DEGREES = courseDegrees;
        SPEED_METERS_PER_SECOND = speedMetersPerSecond;
        HORIZ_ACCURACY_METERS = horizAccuracyMeters;
        VERT_ACCURACY_METERS = vertAccuracyMeters;
    }

    /**
     * For reading: the timestamp starts at 0.0 and every other field at 0 until readData fills
     * them.
     */
    public GPSRecord()
    {
        super(CannedRecordData.GPS_RECORD, 0.0);
    }

    @Override
    public void writeData(DataOutput dos)
    {
        try
        {
            dos.writeDouble(timestamp);
            dos.writeDouble(LONGITUDE_DEGREES);
            dos.writeDouble(LATITUDE_DEGREES);
            dos.writeDouble(ALTITUDE_METERS);
            dos.writeDouble(COURSE_DEGREES);
            dos.writeDouble(SPEED_METERS_PER_SECOND);
            dos.writeDouble(HORIZ_ACCURACY_METERS);
            dos.writeDouble(VERT_ACCURACY_METERS);
        } catch (IOException e)
        {
        }
    }

    @Override
    public int getSize()
    {
        // Eight doubles of 8 bytes each make 64 bytes, matching the writes in writeData.
        return 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8;
    }

    @Override
    public boolean readData(DataInput dis)
    {
        boolean result = false;

        // A stream that ends partway throws an exception, which is caught below; fields read
        // before that point keep their new values and the method returns false.
        try
        {
            timestamp = dis.readDouble();
            LONGITUDE_DEGREES = dis.readDouble();
            LATITUDE_DEGREES = dis.readDouble();
            ALTITUDE_METERS = dis.readDouble();
            COURSE_DEGREES = dis.readDouble();
            SPEED_METERS_PER_SECOND = dis.readDouble();
            HORIZ_ACCURACY_METERS = dis.readDouble();
            VERT_ACCURACY_METERS = dis.readDouble();

            // Reached only when all eight doubles have been read.
            result = true;

        } catch (Exception e)
        {
            log.error("readData Exception: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * The getters return the raw stored values; nothing is converted between degrees, meters or
     * other units.
     */
    public double getLatitude()
    {
        return (LATITUDE_DEGREES);
    }

    public double getLongitude()
    {
        return (LONGITUDE_DEGREES);
    }

    public double getAltitude()
    {
        return (ALTITUDE_METERS);
    }

    public double getCourseDeg()
    {
        return (COURSE_DEGREES);
    }

    public double getSpeedMS()
    {
        return (SPEED_METERS_PER_SECOND);
    }

    public double getHAccM()
    {
        return (HORIZ_ACCURACY_METERS);
    }

    public double getVAccM()
    {
        return (VERT_ACCURACY_METERS);

    }


    /**
     * Prints every field in serialization order, each labelled with its field name.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("timeUtcSec: ").append(timestamp);
        sb.append(" LONGITUDE_DEGREES: ").append(LONGITUDE_DEGREES);
        sb.append(" LATITUDE_DEGREES: ").append(LATITUDE_DEGREES);
        sb.append(" ALTITUDE_METERS: ").append(ALTITUDE_METERS);
        sb.append(" COURSE_DEGREES: ").append(COURSE_DEGREES);
        sb.append(" SPEED_METERS_PER_SECOND: ").append(SPEED_METERS_PER_SECOND);
        sb.append(" HORIZ_ACCURACY_METERS: ").append(HORIZ_ACCURACY_METERS);
        sb.append(" VERT_ACCURACY_METERS: ").append(VERT_ACCURACY_METERS);

        return (sb.toString());
    }

}
