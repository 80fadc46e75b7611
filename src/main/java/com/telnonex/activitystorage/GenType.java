/*
 * Lists generator kinds by the integer codes that GenStore stores in TGenerator.eType, and maps
 * hardware platform ids to those kinds. fromValue turns a stored code back into a constant using a
 * lazily cached values() array. fromPlatformId groups the private platform constants into WIRED,
 * BLE, WATCH, REMOTE_PIR or MXAE.
 */
package com.telnonex.activitystorage;

public enum GenType {
	WIRED(0),
	UNDEFINED(1),
	MXAE(2),
	USER(3),
	BLE(4),
	EMU_LOCAL(5),
	EMU_M7(6),
	SERVER(7),
	REMOTE_PIR(8),
	WATCH(9),
	FOUNDATION_MATTRESS(10);

	/**
	 * UP is an alias, not its own constant, so fromValue(0) returns WIRED and UP == WIRED.
	 */
	public static final GenType UP = WIRED;

	/**
	 * These ids serve only as switch labels in fromPlatformId, so they must stay distinct or the
	 * switch will not compile.
	 */
	private static final int PLATFORM_LEGACY_MX_DEV = 0;
	private static final int PLATFORM_LEGACY_MX_PROD = 6;
	private static final int PLATFORM_MXAE_PROD = 255;
	private static final int PLATFORM_LINK_PROD = 7;
	private static final int PLATFORM_LINK_DEV = 13;
	private static final int PLATFORM_FORTUNA_PROD = 8;
	private static final int PLATFORM_FORTUNA_RAPDK_PROD = 12;
	private static final int PLATFORM_FORTUNA_DEV = 14;
	private static final int PLATFORM_FORTUNA_DEV_IOS = 15;
	private static final int PLATFORM_FORTUNA_DEV_ANDROID = 16;
    private static final int PLATFORM_LAMBDA_MATTRESS_ISS2_PROD = 51;
    private static final int PLATFORM_FULLPOWER_PIR_PROD = 17;
	private static final int PLATFORM_PUCK_PROD = 18;
	private static final int PLATFORM_PUCK_PARROT = 30;
	private static final int PLATFORM_PUCK_NORDIC = 31;
	private static final int PLATFORM_PRALAYA = 20;
	private static final int PLATFORM_PRALAYA_1 = 21;
	private static final int PLATFORM_PRALAYA_2 = 22;
	
    private static GenType [] values = null;  
	private final int value;  
	GenType(int value)  
	{  
	  this.value = value;  
	}  
	public int value()  
	{  
	  return value;  
	}   
	/**
	 * Returns null, not UNDEFINED, for a code no constant carries, such as 11.
	 */
	public static GenType fromValue(int value)  
	{    
	  if (values == null)  
	    values = GenType.values();  
	  for (int i = 0; i < values.length; i++)  
	    if (values[i].value() == value)  
	     return values[i];  
	   return null;  
	}


	/**
	 * Several platform ids share a kind: 0 and 6 give WIRED, while 18, 20 to 22, 30 and 31 give
	 * WATCH. Any unlisted id, such as 9, returns null. UNDEFINED, USER, SERVER, the EMU kinds and
	 * FOUNDATION_MATTRESS are never returned.
	 */
	public static GenType fromPlatformId(int platformId) {
		switch (platformId) {    		
			case PLATFORM_LEGACY_MX_DEV:    			
			case PLATFORM_LEGACY_MX_PROD:
				return GenType.WIRED;
			case PLATFORM_LINK_PROD:
				return GenType.BLE;
			case PLATFORM_LINK_DEV:
			case PLATFORM_FORTUNA_PROD:
			case PLATFORM_FORTUNA_RAPDK_PROD:
			case PLATFORM_FORTUNA_DEV:
			case PLATFORM_FORTUNA_DEV_IOS:
			case PLATFORM_FORTUNA_DEV_ANDROID:
            case PLATFORM_LAMBDA_MATTRESS_ISS2_PROD:
				return GenType.BLE;
			case PLATFORM_PUCK_PROD:
			case PLATFORM_PRALAYA:
			case PLATFORM_PRALAYA_1:
			case PLATFORM_PRALAYA_2:
			case PLATFORM_PUCK_PARROT:
			case PLATFORM_PUCK_NORDIC:
				return GenType.WATCH;
			case PLATFORM_FULLPOWER_PIR_PROD:
				return GenType.REMOTE_PIR;
			case PLATFORM_MXAE_PROD:
				return GenType.MXAE;
		default:
			return null;   			
    	}		

	}
		
};
