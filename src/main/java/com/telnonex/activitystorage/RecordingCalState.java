/*
 * Calibration status enum whose members carry integer codes 0 to 3, which fromValue maps back to
 * members.
 */
package com.telnonex.activitystorage;

/**
 * Calibration status of a recording.
 */
public enum RecordingCalState {
	UNDEFINED( 0 ),
	NO_CAL(1),
	DEFAULT_CAL(2),
	ADJUSTED_CAL(3);
	
	private final int value;
	private static RecordingCalState[] values = null;
	private RecordingCalState( final int value )
	{
		this.value = value;
	}
	
	public int value()
	{
		return value;
	}
	
	/**
	 * Searches linearly over a lazily cached values() array; an unknown code returns null.
	 */
	public static RecordingCalState fromValue( final int value )
	{
		if( RecordingCalState.values==null )
		{
			values = RecordingCalState.values();
		}
		RecordingCalState result = null;
		for( int i=0; result==null && i < values.length; ++i ) {
			if( values[i].value()==value ) {
				result = values[i];
			}
		}
		return result;
	}
}
