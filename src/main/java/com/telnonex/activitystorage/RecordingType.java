package com.telnonex.activitystorage;

/**
 * @brief <code>RecordingType</code> is an enumeration of the supported types
 * of activity recordings for fetching meta-information about recording
 * contents.
 *
 */
public enum RecordingType
{
	  UNDEFINED(0),     /**< Recording type is unknown, use recordings of all types. */
	  TIMED(1),         /**< Recording is a timed session. */
	  SLEEP(2),         /**< Recording is a sleep session. */
	  NAP(3);           /**< Recording is a nap. */

	private final int value;

	RecordingType(int value)
	{ this.value = value; }


	public int value() { return value; }

    private static RecordingType[] values = null;
	/**
	 * Finds the constant with the given stored integer by linear search, and returns null for
	 * unknown values. The values array is cached on the first call.
	 */
	public static RecordingType fromValue(int value)
	{
		if( values==null )
		{
			values = RecordingType.values();
		}

		for( int i=0; i<values.length; ++i )
		{
			if( values[i].value()==value )
				return values[i];
		}

		return null;
	}
}
