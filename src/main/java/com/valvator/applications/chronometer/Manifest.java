package com.valvator.applications.chronometer;

/**
 * String constants for the permission names this package uses.
 */
public final class Manifest {
	
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.valvator.applications.chronometer.locationapi.maps.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "com.braunster.chatsdk.permission.C2D_MESSAGE";
		public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
	}
}
