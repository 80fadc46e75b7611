package com.telnonex.types.simulation;

public interface GPSReceiver
{
    /**
     * Called when a GPS location update is available.
     */
    void deliverGPSData(double timeUtcSec, double longitudeDegrees, double latitudeDegrees, double altitudeMeters,
                        double courseDegrees, double speedMetersPerSecond, double horizAccuracyMeters,
                        double vertAccuracyMeters);

    /**
     * Called when GPS signal availability changes.
     *
     * @param gpsAvailable whether a GPS signal is available
     */
    void gpsSignalChanged(boolean gpsAvailable);
}
