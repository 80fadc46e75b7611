package com.telnonex.types;

/**
 * Holds details of an asynchronous sensor change that has occurred
 * on the band, such as step, orientation, accelerometer or status change.
 */
public abstract class AsyncEvent {
	/**
	 * Byte offsets into the raw event frame: byte 4 holds the status and byte 5 selects the event
	 * subclass.
	 */
	protected static final int HEADER_SIZE = 2;
	private static final int RESPONSE_STATUS = 4;
	private static final int RESPONSE_ASYNC_EVENT_ID = 5;
	
	public static final int UNDEFINED = -1;
	public static final int RAW_ACCELEROMETER_XYZ = 1;
	public static final int GESTURE = 2;
	public static final int STEP_MEASUREMENT = 3;
	public static final int ORIENTATION = 4;
	public static final int LOCATION = 5;
	public static final int TILTNROLL = 6;
	public static final int STATECHANGE = 7;

	private static final int FP_HMI_EVENT_TYPE_RAW_SAMPLE = 1;
	private static final int FP_HMI_EVENT_TYPE_GESTURE = 2;
	private static final int FP_HMI_EVENT_TYPE_STEP_MEASUREMENT = 3;
	private static final int FP_HMI_EVENT_TYPE_TILTNROLL = 6;
	private static final int FP_HMI_EVENT_TYPE_STATECHANGE = 7;
	
	/**
	 * @return Integer types that match with the constants declared in this class
	 */
	public abstract int getType();
	
	private int status;
	private void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	
	// Factory method to derive the proper subclass instance
	public static AsyncEvent getAsyncEvent(byte[] input) {	
		AsyncEvent asyncEvent;
		// The frame needs at least 6 bytes, or this throws ArrayIndexOutOfBoundsException.
		switch(input[RESPONSE_ASYNC_EVENT_ID]) {
		case FP_HMI_EVENT_TYPE_STEP_MEASUREMENT:
			asyncEvent = new AsyncEventStepMeasurement(input);
			break;
		case FP_HMI_EVENT_TYPE_RAW_SAMPLE:
			asyncEvent = new AsyncEventRawAccelerometerXYZ(input);
			break;
		case FP_HMI_EVENT_TYPE_GESTURE:
		asyncEvent = new AsyncEventGesture(input);
			break;
		case FP_HMI_EVENT_TYPE_TILTNROLL:
			asyncEvent = new AsyncEventTiltNRoll(input);	
			break;
			
		case FP_HMI_EVENT_TYPE_STATECHANGE:
			asyncEvent = new AsyncEventStateChange(input);
			break;

		default:
			asyncEvent = new AsyncEventUndefined();
		}
		// The status is a signed byte, so raw values of 0x80 and above come out negative.
		asyncEvent.setStatus(input[RESPONSE_STATUS]);	
		return asyncEvent;
	}


}
