/*
 * Shows the stored snooze length on a button and lets the user pick a new one from a fixed list of
 * minute values in a number-picker dialog. Confirming writes the choice into the alarms manifest
 * of the user config, stores the config back in the database, asks for a delayed server upload and
 * refreshes the button text.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABSmartAlarmManifest;
import com.telnonex.activeband.ABUserConfig;

public class ScreenAlarmsSetSnooze extends ScreenBase implements View.OnClickListener
{
	private Button	buttonSnooze;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.screen_alarm_set_snooze, container, false);
		buttonSnooze = (Button) root.findViewById(R.id.settings_button_snooze);
		buttonSnooze.setOnClickListener(this);
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateAll();
	}

	private void updateAll()
	{
		int snoozeMins = ABDatabase.database().userConfig().alarms().getSnoozeDurationMins();
		// snoozeMins serves twice: as the quantity that picks the plural form and as the number
		// put into the text.
		buttonSnooze.setText(getResources().getQuantityString(R.plurals.sleep_snooze_button, snoozeMins, snoozeMins));
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.settings_button_snooze)
		{
			int curValue = ABDatabase.database().userConfig().alarms().getSnoozeDurationMins();
			// The picker shows only these values, so a stored length outside the list is shown as
			// the closest entry.
			final int[] values = { 1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60 };
			int index = 0;
			int bestDelta = Integer.MAX_VALUE;
			final String[] displayValues = new String[values.length];
			for (int i = 0; i < values.length; i++)
			{
				displayValues[i] = getResources().getQuantityString(R.plurals.format_minute, values[i], values[i]);
				int delta = Math.abs(values[i] - curValue);
				// Strict less-than keeps the first of equal distances: a stored 3 is 2 away from
				// both 1 and 5 and preselects 1, and a stored 90 preselects 60.
				if (delta < bestDelta)
				{
					index = i;
					bestDelta = delta;
				}
			}

			final NumberPicker np = newNumberPicker(displayValues, index);
			newDialogBuilder().setTitle(R.string.popup_title_snooze).setView(np).setNegativeButton(R.string.general_button_cancel, null).setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The picker value is used as an index into values, so it is range-checked
					// first.
					if (np.getValue() >= 0 && np.getValue() < values.length)
					{
						ABUserConfig config = ABDatabase.database().userConfig();
						ABSmartAlarmManifest alarms = config.alarms();
						alarms.setSnoozeDurationMins(values[np.getValue()]);
						// The edited manifest is set back on the config and the config handed to
						// setUserConfig, so the change goes through the database's setters rather
						// than through the objects returned by the getters.
						config.setAlarms(alarms);
						ABDatabase.database().setUserConfig(config);
						ServerSync.getInstance().triggerUploadDelayed();
						updateAll();
					}
				}
			}).show();
		}

	}
}
