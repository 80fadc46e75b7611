/*
 * Chooses whether generator queries return every row (ALL) or only rows with bInvalid=0
 * (NOT_INVALID). fromValue maps a code back, or gives null.
 */
package com.telnonex.activitystorage;

public enum GenFetch {
	ALL(0),
	NOT_INVALID(1);
	private static GenFetch[] values = null;  
	private final int value;  
	GenFetch(int value)  
	{  
	  this.value = value;  
	}  
	int value()  
	{  
	  return value;  
	}   
	public static GenFetch fromValue(int value)  
	{    
	  if (values == null)  
	    values = GenFetch.values();  
	  for (int i = 0; i < values.length; i++)  
	    if (values[i].value() == value)  
	     return values[i];  
	   return null;  
	}  
};
