/*
 * Bucket extended with a sleep type and deep, light and awake seconds.
 */
package com.telnonex.activitystorage;

import com.telnonex.types.SleepType;

/**
 * Sleep version of Bucket
 *
 */

public class SleepBucket extends Bucket {
	public SleepType sleepType;
	public int secondsSleepDeep;
	public int secondsSleepLight;
	public int secondsSleepAwake;
}
