package com.telnonex.types.datacollection;

import com.telnonex.types.SensingStepClient;
import com.telnonex.types.hybrid.HybridData;
import com.telnonex.types.recording.RecordingType;

import java.util.ArrayList;
import java.util.Map;

/**
 * Logs activity message traffic.
 */
public interface IDataCollector extends SensingStepClient
{
	// records an incoming acceleration message
	void pushAcceleration(long timeStamp, int x, int y, int z);
	
	// records a user tag
	void pushTag(int aTag, int aDataId);

    // records a 'data collection session' boundary tag, noting session characteristics in collectionType
    //  the session boundary can be used to facilitate offline analysis
    //  tagging an activity start boundary acknowledges start of a known activity for characterization and
    //   ground truth purposes
    void startCollection(RecordingType collectionType);
    /**
     * Closes the session opened by startCollection.
     */
    void endCollection();
    boolean isCollectionInProgress();

    void collectionLibraryLogStart();
    void collectionLibraryLogFinish();

    /**
     * Timestamps here are UTC milliseconds held as double, not long.
     */
    void deliverRawPressureData(double timestampUTCMillisec, double pressure, double temperature);
    void deliverPressureBasedAltitude(double timestampUTCMillisec, double pressureAltitudeMeters);

    /**
     * The timestamp comes last here, unlike the other deliver methods, so callers must watch the
     * argument order.
     */
    void deliverGPSData(double latitude, double longitude, double altitude, double velocity, double course, double accuracyHorizontal, double accuracyVertical, double timestampUTCMillisec);

    void deliverAccelerometerData(double timestampUTCMillisec, double value, double[] axisValues);	

    // Saves off the crash report, if any
    void saveCrashStackTrace();
    
    // Saves the 'in-memory data' off to a data collection .raw file
    void saveRecordingData(String filename);
    /**
     * Writes the collection settings together with free-text notes to the given pathname.
     */
    void saveCollectionParams(String pathname, double idleTimeoutSec, int idleTimeoutMinElems, double gpsAccuracyThresh, double pressAltDelta, double accelMagTreshold, int accelHistogramNumSec, boolean densePressureSamplingEnabled, long sensorMask, int startTimestamp, int diagnosticLevel, String notes);
    /**
     * Key and value pairs are stored as given.
     */
    void	saveCollection(Map<String,String> parms);
    String	getCollectionFolderPath();
    /**
     * The two flags pick which kinds of file paths are included in the list.
     */
    ArrayList<String>	getCollectionFilePaths(boolean getLogFiles, boolean getCollectionFiles);
    
    // "already constructed" hybrid data pass-through
    void hybridDataUpdate(HybridData hd);
    
    // GPS signal state
    void gpsSignalChanged(boolean isSignalGood);
    
    // arbitrary events
    void reportEvent(int eventId, long timestamp, long elapsedRealTimeMilliseconds, double value, int flags);
}
