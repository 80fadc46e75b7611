/*
 * Lists the channel kinds that are stored as integer codes. fromValue finds the constant for a
 * code by scanning a lazily cached values() array, and returns null for a code no constant
 * carries.
 */
package com.telnonex.activitystorage;

public enum GenChannelType {
	UNDEFINED(0),
	NONE(1),
	WIRED(2),
	BLE(3),
	LOCAL_WIRED(4);
	private static GenChannelType[] values = null;  
	private final int value;  
	GenChannelType(int value)  
	{  
	  this.value = value;  
	}  
	public int value()  
	{  
	  return value;  
	}   
	public static GenChannelType fromValue(int value)  
	{    
	  if (values == null)  
	    values = GenChannelType.values();  
	  for (int i = 0; i < values.length; i++)  
	    if (values[i].value() == value)  
	     return values[i];  
	   return null;  
	}  
};
