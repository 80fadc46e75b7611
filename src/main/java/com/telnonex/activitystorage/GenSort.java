/*
 * Lists the sort orders that GenStore.getGenerators understands. NONE and SERIAL are aliases of
 * UNDEFINED and IDENTIFIER, so fromValue only returns the primary constants, or null for unknown
 * codes.
 */
package com.telnonex.activitystorage;

public enum GenSort {
	UNDEFINED(0),
	NAME(1),
	IDENTIFIER(2),
	PRIORITY(3),
	CREATE_TIME(4),
	SYNC_TIME(5);
	public static final GenSort NONE = UNDEFINED; 
	public static final GenSort SERIAL = IDENTIFIER;

	private static GenSort[] values = null;  
	private final int value;  
	GenSort(int value)  
	{  
	  this.value = value;  
	}  
	int value()  
	{  
	  return value;  
	}   
	public static GenSort fromValue(int value)  
	{    
	  if (values == null)  
	    values = GenSort.values();  
	  for (int i = 0; i < values.length; i++)  
	    if (values[i].value() == value)  
	     return values[i];  
	   return null;  
	}  
};
