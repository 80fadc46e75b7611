/*
 * Reuses the sleep-mode screen's start/stop flow for workout recordings, with its own layout and
 * title.
 */
package com.valvator.applications.chronometer;

import com.telnonex.activeband.ABDefs;

public class ScreenTimedActivityMode extends ScreenSleepMode
{
	@Override
	protected int getLayoutId()
	{
		return R.layout.screen_timedactivity_mode;
	}
	
	@Override
	protected ABDefs.ABRecordingType getRecordingType()
	{
		return ABDefs.ABRecordingType.WORKOUT;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(getString(R.string.watchmode_timed_activity));
	}
}
