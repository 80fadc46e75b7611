/*
 * Holds build identification strings as constants. getVersionString returns the version name
 * alone.
 */
package com.valvator.applications.chronometer;

class Version
{
	public static final String PROJECT_NAME = "MotionX-365";
	public static final String MANIFEST_PROJECT = "com.valvator.applications.chronometer";
	public static final String VERSION_NAME = "5.0.1";
	public static final String VERSION_CODE = "181";
	public static final String SVN_REVISION = "119083";
	public static final String BUILD_TIME = "Fri Apr 15 11:39:27 2016";
	public static final String BUILD_TYPE = "RELEASE";

	public static String getVersionString() { return(VERSION_NAME); }


	public static String fullString()
	{
		// Joins every constant as a label, a tab, the value and a newline, so each line can be
		// split on the tab into a name and a value.
		return("Project name:\t" + PROJECT_NAME + "\n"
				+ "Manifest project:\t" + MANIFEST_PROJECT + "\n"
				+ "Version name:\t" + VERSION_NAME + "\n"
				+ "Version code:\t" + VERSION_CODE + "\n"
				+ "SVN Revision:\t" + SVN_REVISION + "\n"
				+ "Build time:\t" + BUILD_TIME + "\n"
				+ "Build type:\t" + BUILD_TYPE + "\n");
	}
}
