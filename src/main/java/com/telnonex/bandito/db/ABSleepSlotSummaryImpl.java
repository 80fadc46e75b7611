/*
 * Holds sleep totals fixed at creation plus a slot array attached afterwards. create returns the
 * interface type, so a caller that needs setSlots casts the result back, as ABSleepRecordingImpl
 * does.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABSleepSlot;
import com.telnonex.activeband.ABSleepSlotSummary;

public class ABSleepSlotSummaryImpl extends ABSlotSummaryImpl implements ABSleepSlotSummary {
	private final int _totalSleepSecondsLight;
	private final int _totalSleepSecondsDeep;
	private final int _totalSleepSecondsAwake;
	private final int _timeToSleep;
	/**
	 * Stays null until setSlots is called, and sleepSlotArray returns it as stored.
	 */
	private ABSleepSlot[] _sleepSlotArray;
	
	public void setSlots(ABSleepSlot[] sleepSlotArray){
		_sleepSlotArray = sleepSlotArray;
	}
	
	@Override
	public int timeToSleepSecs() {
		return _timeToSleep;
	}

	@Override
	public int totalSleepSecsLight() {
		return _totalSleepSecondsLight;
	}
	
	@Override
	public int totalSleepSecsDeep() {
		return _totalSleepSecondsDeep;
	}
	
	@Override
	public int totalSleepSecsAwake(){
		return _totalSleepSecondsAwake;
	}

	@Override
	public ABSleepSlot[] sleepSlotArray() {
		return _sleepSlotArray;
	}

	/**
	 * Arguments are in seconds and follow the light, deep, awake and time-to-sleep order in which
	 * ABSleepRecordingImpl reads the loader's summary array.
	 */
	public static ABSleepSlotSummary create(int secsPerSlot, int totalSecondsLight, int totalSecondsDeep, int totalSecondsAwake, int timeToSleep){
		return new ABSleepSlotSummaryImpl(secsPerSlot, totalSecondsLight, totalSecondsDeep, totalSecondsAwake, timeToSleep);
	}
	
	private ABSleepSlotSummaryImpl(int secsPerSlot, int totalSecondsLight, int totalSecondsDeep, int totalSecondsAwake, int timeToSleep) {
		super(secsPerSlot);
		_totalSleepSecondsLight = totalSecondsLight;
		_totalSleepSecondsDeep = totalSecondsDeep;
		_totalSleepSecondsAwake = totalSecondsAwake;
		_timeToSleep = timeToSleep;
		_sleepSlotArray = null;
	}

}
