/*
 * Settings screen where the user picks where sleep is measured, wrist band or pillow clip. The two
 * checkboxes only display the stored choice, and the buttons next to them change it. Each change
 * is written back to the user config through the database. If no device is connected, a
 * connect-watch toast is flagged for sleep mode.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWirelessDevice;

import java.util.ArrayList;

public class ScreenSleepSetting extends ScreenBase
implements View.OnClickListener
{
    
    CompoundButton	checkBoxWristMode,
    	checkBoxPillowMode;
    	
    ArrayList<ABWirelessDevice> wDevices = new ArrayList<ABWirelessDevice>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		final View root = inflater.inflate(
			R.layout.screen_sleep_setting, container, false);

		checkBoxWristMode = (CompoundButton)root.findViewById(R.id.checkBoxWristMode);
		checkBoxPillowMode = (CompoundButton)root.findViewById(R.id.checkBoxPillowMode);

		// Clicks go through the buttons only, so a checkbox can never disagree with the stored
		// configuration.
		checkBoxWristMode.setClickable(false);
		checkBoxPillowMode.setClickable(false);
		
		root.findViewById(R.id.buttonWristMode).setOnClickListener(this);
		root.findViewById(R.id.buttonPillowMode).setOnClickListener(this);
		
		return root;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		ABDatabase abdb = ABDatabase.database();

		ABUserConfig user = abdb.userConfig();
		ABSleepMeasurementSite site = user.sleepMeasurementSite();

		// Any site other than PILLOW_CLIP is shown as wrist, because default falls through into
		// WRIST_BAND.
		switch(site)
		{			
			case PILLOW_CLIP:
				checkBoxWristMode.setChecked(false);
				checkBoxPillowMode.setChecked(true);
				break;
				
			default:
			case WRIST_BAND:
				checkBoxWristMode.setChecked(true);
				checkBoxPillowMode.setChecked(false);
				break;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		setTitle(getString(R.string.settings_sleep_setting));
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.buttonWristMode)
		    setSleepSite(ABSleepMeasurementSite.WRIST_BAND);
		else if(v.getId() == R.id.buttonPillowMode)
		    setSleepSite(ABSleepMeasurementSite.PILLOW_CLIP);
	}
	
	/**
	 * Read-modify-write of the user config: fetch it, change the site, store it back, then mirror
	 * the new value in the checkboxes.
	 */
	private void setSleepSite(ABSleepMeasurementSite site)
	{
		ABDatabase abdb = ABDatabase.database();

		ABUserConfig user = abdb.userConfig();

		user.setSleepMeasurementSite(site);		
		abdb.setUserConfig(user);

		Log.d("BKC DEBUG", "Set sleep site to " + site);
		
		switch(site)
		{
			case WRIST_BAND:
				checkBoxWristMode.setChecked(true);
				checkBoxPillowMode.setChecked(false);
				break;

			case PILLOW_CLIP:
				checkBoxWristMode.setChecked(false);
				checkBoxPillowMode.setChecked(true);
				break;
				
			// A site that is neither wrist nor pillow clears both boxes here, while onStart would
			// show it as wrist.
			default:
				checkBoxWristMode.setChecked(false);
				checkBoxPillowMode.setChecked(false);
				break;
		}

		// The stored choice is kept even with no watch connected; Settings is only told to show
		// the sleep-mode connect toast.
		if(isAnyDeviceConnected()==false)
		{
			Settings.setShowToast(Settings.ConnectWatchToast.CWT_SLEEP_MODE);
		}
	}
}
