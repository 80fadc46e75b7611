package com.telnonex.types;

import com.telnonex.types.tiltnroll.TiltNRollService;

/**
 * Sensing service interface. It also carries the TiltNRollService operations.
 */
public interface MotionSensing extends TiltNRollService{

	// ================== Types
	
	/**
	 * Indexes into the cumulative activity data.
	 * <br><b>retrieved with:</b><br> 
	 * <code>getCumulativeStepData()</code>
	 */
	public static final int CUM_DATA_INDEX_TOTAL_STEPS = 0;
	/**
	 * Indexes are 0 to CUM_DATA_SIZE-1. The array returned by getCumulativeStepData has
	 * CUM_DATA_SIZE entries, which is 5.
	 */
	public static final int CUM_DATA_INDEX_TOTAL_DISTANCE = 1;
	public static final int CUM_DATA_INDEX_TOTAL_CALORIES = 2;
	public static final int CUM_DATA_INDEX_TOTAL_AEROBIC = 3;
	public static final int CUM_DATA_INDEX_TOTAL_ACTIVITY_TIME = 4;
	public static final int CUM_DATA_SIZE = 5;
	
	/**
	 * Indexes into the data of a 1 minute activity slot.
	 * <br><b>retrieved with:</b><br> 
	 * <code>getSlotData(slotIndex)</code>
	 * @see #getCurrentSlotId()
	 */
	public static final int SLOT_DATA_INDEX_STEPS = 0;
	/**
	 * The order here differs from the cumulative indexes. Calories is 4 here but 2 in the CUM_DATA
	 * layout, so the two index sets must not be mixed.
	 */
	public static final int SLOT_DATA_INDEX_DISTANCE = 1;
	public static final int SLOT_DATA_INDEX_AEROBIC = 2;
	public static final int SLOT_DATA_INDEX_ACTIVE_TIME = 3;
	public static final int SLOT_DATA_INDEX_CALORIES = 4;
	public static final int SLOT_DATA_INDEX_START_TIME = 5;
	/**
	 * Length of the long[] that getSlotData returns.
	 */
	public static final int SLOT_DATA_SIZE = 6;
	
	
	
	/**
	 * Client priorities.
	 * 
	 *  @see #setActive(SensingClient, boolean)
	 *  
	 */
	public static final int SENSING_PRIORITY_HIGHEST = 0;
	/**
	 * A lower number means a higher priority. 0 is the highest.
	 */
	public static final int SENSING_PRIORITY_HIGH = 1;
	public static final int SENSING_PRIORITY_NORMAL = 2;
	public static final int SENSING_PRIORITY_LOW = 3;
	/**
	 * Integer booleans for int-typed parameters and results.
	 */
	public static final int FP_FALSE = 0;
	public static final int FP_TRUE = 1;
	/**
	 * Sensor type codes for setSampleInterval and isSensorSupported.
	 */
	public static final int SENSING_SLOT_SENSOR_TYPE_ACCELEROMETER = 0;
	public static final int SENSING_SLOT_SENSOR_TYPE_ACCELEROMETER_SECONDARY = 1;
	public static final int SENSING_SLOT_SENSOR_TYPE_LIGHT = 2;
	public static final int SENSING_SLOT_SENSOR_TYPE_LIGHT_SECONDARY = 3;
	public static final int SENSING_SLOT_SENSOR_TYPE_PROXIMITY = 4;
	public static final int SENSING_SLOT_SENSOR_TYPE_PROXIMITY_SECONDARY = 5;
    public static final int SENSING_SLOT_SENSOR_TYPE_ORIENTATION = 6;
    
	
	/**
	 *  Register as a client of the underlying sensing layer.
	 *  
	 *  @param client The client to register.
	 *  @param priority The starting priority. 
	 *  @see #unregister   
	 */
	public int register(SensingClient client, int priority);

	/**
	 *  Unregister a client.
	 *  @param client The client to unregister.
	 */
	public void unregister(SensingClient client);

	/**
	 *  Enable or disable storage of Activity Recognition data samples.
	 *  @param command true to enable, false to disable.
	 */
	public int enableStorageProcessor(boolean command);

	/**
	 * Toggle buffering of samples for histogram analysis.
	 * @param cmd true to enable, false to disable.
	 * @see #resetHistogram()  
	 */
	public int enableStorageProcessorHistogram(boolean cmd);

	/**
	 *  Gets the library version of Activity Recognition.  
	 *  @return Library version
	 */
	public String getLibraryVersion();

	/**
	 *  Gets the device name.
	 *  @return device name
	 */
	public String getDeviceName();

	/**
	 *  Enable/Disable data transfer to a client.  Only for registered clients.
	 *  @param client The registered client
	 *  @param active Whether to enable (active) or disable data transfer
	 */
	public void setActive(SensingClient client, boolean active);

	/**
	 *  Set polling interval of sensor data to a client.
	 *  @param client The registered client
	 *  @param type Sensor type
	 *  @param interval Polling interval
	 *  @see #setActive(SensingClient, boolean)  
	 */
	public void setSampleInterval(SensingClient client, int type, int interval);

    /**
     * Obtain current slot id.
     *
     * @return current id. This is not the same as user's wall time!
     */
	public int getCurrentSlotId();

    /**
     * Get values of a 1 minute slot.
     *
     * @param slotId slot to get
     * @return long array of size SLOT_DATA_SIZE
     */
	public long[] getSlotData(int slotId);

	/**
	 * Get a histogram entry.
	 *
	 * @see #enableStorageProcessorHistogram
	 */
	public int[] getHistogramEntry(int cmd);
	
	/**
	 * Get the cumulative activity data.
	 * 
	 * @return int array of size CUM_DATA_SIZE
	 */
	public int[] getCumulativeStepData();
	
	/**
	 * Reset the histogram buffer.
	 * @see #getHistogramEntry
	 */
	public void resetHistogram();

	/**
	 *  Register for or update gesture callbacks.
	 *  
	 *  @param client Registered client
	 *  @param gesture Gesture value from GestureData, such as GESTURE_ALL
	 *  @param callbackGestureDelta Resolution of callback events
	 *  @param enable Whether to enable the callback
	 *  @see GestureData  
	 */
	public int notifyOnEvent(SensingGestureClient client, int gesture, int callbackGestureDelta, boolean enable);

	/**
	 * Cancel gesture callbacks for a client.
	 * 
	 * @param client Registered client to remove
	 * @param g Gesture value from GestureData
	 */
	public void cancelNotifyOnEvent(SensingGestureClient client, int g);


    /**
     *  Register for step callbacks.
     *
     *  @param client Client receiving callback
     *  @param notifyEachStepsPerMinuteResolution Resolution of step callbacks
     *  @param enable Whether to enable or disable
     *  @see #cancelNotifyOnSteps
     */
    public int notifyOnSteps(SensingStepClient client, int notifyEachStepsPerMinuteResolution, boolean enable);

    /**
     * Cancel step callbacks for a client.
     * 
     * @param client Registered client to remove
     */
    public void cancelNotifyOnSteps(SensingStepClient client);

    /**
     * Set the step calibration data row.
     *
     * @param calibrationRowData Calibration data row
     * @see #notifyOnSteps
     */
    public int setCalibrationRowEntry(SupplyStepCalibrationData calibrationRowData);
    
	
	/**
	 *  Register for 3-axis callbacks (Raw).
	 *   
	 *  @param client Client receiving callback
	 *  @param sampleInterval Sampling interval
	 *  @param interval Polling interval for the caller
	 *  @param coordRate Callback rate for x,y,z coordinates
	 *  @param enable Whether to enable or disable
	 *  @see #cancelNotifyOnRaw
	 */
	public int notifyOnRaw(SensingAccelerometerClient client, int sampleInterval, int interval, int coordRate, boolean enable);

    /**
     * @return whether the activity may still be stepping.
     */
    public boolean maybeStillStepping();

	/**
	 * Cancel 3-axis callbacks for a client.
	 * 
	 * @param client Registered client to remove
	 * @param g Raw sample type
	 */
	public void cancelNotifyOnRaw(SensingAccelerometerClient client, int g);
	
	/**
	 *  Allow this client to receive orientation callbacks.
	 *  
	 *  @param client Registered client receiving updates.
	 *  @param coordRate Coordinate rate per callback.
	 *  @param enable Whether to enable or disable
	 */
	public int notifyOnOrientation(SensingOrientationClient client, int coordRate, boolean enable);
	
	/**
	 * Reverses notifyOnOrientation for this client.
	 */
	public void cancelNotifyOnOrientation(SensingOrientationClient client);

	/**
	 * Modify the interval for an already registered orientation client.
	 *  
	 * @param client Registered orientation client.
	 * @param coordRate Interval.
	 * @see #notifyOnOrientation
	 * @see #cancelNotifyOnOrientation
	 */
	public int changeOrientationInterval(SensingOrientationClient client, int coordRate);
	
	/**
	 * Register for state callbacks such as Ambient Light available, Proximity present.
	 * 
	 * @param client Registered client to be notified
	 * @param bitmask Bitmask of gestures
	 * @param traverseUp Traversal flag
	 * @see GestureData
	 * @see #cancelNotifyOnStateChange
	 */
	public int notifyOnStateChange(SensingStateChangeClient client, int bitmask, boolean traverseUp);
	
	/**
	 *  Cancel state notifications for the client.
	 *  @param client SensingStateChangeClient to be removed
	 *  @see #notifyOnStateChange
	 */
	public void cancelNotifyOnStateChange(SensingStateChangeClient client);

	/**
	 *  Resets the cumulative activity data.
	 *  
	 *  @see #getCumulativeStepData
	 */
	public int resetCumulativeActivity();
	
    /**
	 *  Reset the internal step clock.
	 */
	public int resetStepClock();
	
	/**
	 * Reports whether the given sensor type is supported for this client.
	 */
	public abstract boolean isSensorSupported(SensingClient client, int sensorType);

    /**
     * Waits until the service has been initialized.
     */
	public abstract void waitForInitialization();
}
