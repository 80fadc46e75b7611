/*
 * Wraps a sleep bucket as a slot and maps the bucket's sleep type onto the band-level enum once,
 * at construction: AWAKE, LIGHT and DEEP map by name, and any other value becomes UNDEF.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepSlot;
import com.telnonex.activitystorage.SleepBucket;
import com.telnonex.types.SleepType;

public class ABSleepSlotImpl extends ABSlotImpl implements ABSleepSlot {

	private final ABDefs.ABSleepType _sleepType;
	
	public ABSleepSlotImpl(SleepBucket bucket) {
		super(bucket);
		_sleepType = (bucket.sleepType == SleepType.AWAKE) ? 	ABDefs.ABSleepType.AWAKE : 
															(bucket.sleepType == SleepType.LIGHT) ? ABDefs.ABSleepType.LIGHT : 
																									(bucket.sleepType == SleepType.DEEP) ? ABDefs.ABSleepType.DEEP : ABDefs.ABSleepType.UNDEF;
	}


	@Override
	public ABDefs.ABSleepType sleepType() {
		return _sleepType;
	}

}
