/*
 * Names of the activity and survey store files, kept in non-final static fields.
 */
package com.telnonex.activitystorage;

public abstract class StoreConfig
{

	public static String ACTIVITY_STORE_NAME =  "MXAE001.DAT";
	public static String SURVEY_STORE_NAME = "MXAE002.DAT";

}
