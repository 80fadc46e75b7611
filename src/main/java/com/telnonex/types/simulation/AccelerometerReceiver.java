/*
 * Callback interface that receives one accelerometer sample with its time and interval.
 */
package com.telnonex.types.simulation;

public interface AccelerometerReceiver
{
    void deliverAccelerometerData(double timeUtcSec, double INTERVAL, double[] values);
}
