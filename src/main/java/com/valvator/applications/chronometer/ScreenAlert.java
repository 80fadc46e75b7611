/*
 * Edits an activity alert with four settings: whether it is on, an idle duration, and a daily
 * start and stop time. The alert is read from the user config in onStart and then changed only in
 * memory by the dialogs and the toggle. It is written back to the database in onPause, which also
 * asks for a server upload. Each edit calls checkToast, which sets a connect-watch toast flag when
 * no device is connected.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.telnonex.activeband.ABActiveAlert;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABUserConfig;

public class ScreenAlert extends ScreenBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private ToggleButton	buttonAlertEnabled;
	private View			buttonSetIdleTime;
	private View			buttonSetStartTime;
	private View			buttonSetStopTime;
	private TextView		tvIdleTime;
	private TextView		tvStartTime;
	private TextView		tvEndTime;
	private View			root;
	/**
	 * Replaced with a fresh copy from the user config on every onStart, so in-memory edits last
	 * only until the next start and are kept only through onPause.
	 */
	private ABActiveAlert	alert	= ABDatabase.database().userConfig().alert();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.screen_alert, container, false);
		tvIdleTime = (TextView) root.findViewById(R.id.idle_time);
		tvStartTime = (TextView) root.findViewById(R.id.time_start);
		tvEndTime = (TextView) root.findViewById(R.id.time_end);

		buttonAlertEnabled = (ToggleButton) root.findViewById(R.id.button_alert_enabled);
		buttonSetStopTime = root.findViewById(R.id.button_alert_end_time);
		buttonSetStopTime.setOnClickListener(this);
		buttonSetStartTime = root.findViewById(R.id.button_alert_start_time);
		buttonSetStartTime.setOnClickListener(this);
		buttonSetIdleTime = root.findViewById(R.id.button_alert_idle_time);
		buttonSetIdleTime.setOnClickListener(this);
		return root;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		alert = ABDatabase.database().userConfig().alert();
		buttonAlertEnabled.setChecked(alert.enabled());
		// The listener is attached after setChecked, so showing the stored state does not run
		// onCheckedChanged or checkToast.
		buttonAlertEnabled.setOnCheckedChangeListener(this);
		// Before display, the type is forced to STEPS and a zero threshold is raised to 10. These
		// changes are saved at the next onPause even if the user edits nothing.
		if (alert.type() != ABDefs.ABAlertType.STEPS)
		{
			alert.setType(ABDefs.ABAlertType.STEPS);
		}
		if (alert.threshold() == 0)
		{
			alert.setThreshold(10);
		}

		updateAll();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(getString(R.string.settings_alerts));
	}

	private void updateAll()
	{
		// A duration of zero or less shows the Settings default instead, without changing the
		// alert itself.
		if (alert.durationMins() > 0)
		{
			tvIdleTime.setText(String.valueOf(alert.durationMins()));
		}
		else
		{
			tvIdleTime.setText(String.valueOf(Settings.getAlertIdleTime()));
		}

		Util.setTimeFieldFormatted(getLatchedActivity(), tvStartTime, alert.startTimeMinsPastMidnight());
		Util.setTimeFieldFormatted(getLatchedActivity(), tvEndTime, alert.stopTimeMinsPastMidnight());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ABDatabase db = ABDatabase.database();
		ABUserConfig config = db.userConfig();
		config.setAlert(alert);
		db.setUserConfig(config);
		// This runs on every pause, whether or not anything was edited.
		ServerSync.getInstance().triggerUploadDelayed();
	}

	private void checkToast()
	{
		if (!isAnyDeviceConnected())
		{
			Settings.setShowToast(Settings.ConnectWatchToast.CWT_ACTIVE_ALERT);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_alert_idle_time)
		{
			// Picker index i stands for (i + 1) * 10 minutes. A duration of 30 preselects index 2,
			// and confirming index 2 stores (2 + 1) * 10 = 30 again.
			final NumberPicker np = newNumberPicker(R.array.alert_idletime_number_picker_values, (alert.durationMins() / 10) - 1);
			newDialogBuilder().setTitle(R.string.alerts_popup_set_idle_time).setView(np).setNegativeButton(R.string.general_button_cancel, null).setPositiveButton(R.string.general_button_done, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					alert.setDurationMins((np.getValue() + 1) * 10);
					updateAll();

					checkToast();
				}
			}).show();
		}
		else if (v.getId() == R.id.button_alert_start_time)
		{
			Activity activity = getLatchedActivity();
			final TimePicker tp = new TimePicker(activity);
			tp.setIs24HourView(Util.is24HourFormat(activity));
			int mins = alert.startTimeMinsPastMidnight();
			// Splits minutes past midnight into hours and minutes: 615 gives hour 10, and 615 -
			// 600 leaves 15 minutes.
			int hour = (mins / 60);
			mins -= hour * 60;
			tp.setCurrentHour(hour);
			tp.setCurrentMinute(mins);
			newDialogBuilder().setTitle(R.string.alerts_popup_set_start_time).setView(tp).setNegativeButton(R.string.general_button_cancel, null).setPositiveButton(R.string.general_button_done, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Recombines the picker into minutes past midnight: 22:30 gives 22 * 60 + 30 =
					// 1350.
					alert.setStartTimeMinsPastMidnight(tp.getCurrentHour() * 60 + tp.getCurrentMinute());
					updateAll();
					checkToast();
				}
			}).show();
		}
		else if (v.getId() == R.id.button_alert_end_time)
		{
			Activity activity = getLatchedActivity();
			final TimePicker tp = new TimePicker(activity);
			tp.setIs24HourView(Util.is24HourFormat(activity));
			int mins = alert.stopTimeMinsPastMidnight();
			int hour = (mins / 60);
			mins -= hour * 60;
			tp.setCurrentHour(hour);
			tp.setCurrentMinute(mins);
			newDialogBuilder().setTitle(R.string.alerts_popup_set_stop_time).setView(tp).setNegativeButton(R.string.general_button_cancel, null).setPositiveButton(R.string.general_button_done, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The stop time is stored with the same formula as the start time. Nothing
					// here checks that it falls after the start time.
					alert.setStopTimeMinsPastMidnight(tp.getCurrentHour() * 60 + tp.getCurrentMinute());
					updateAll();
					checkToast();
				}
			}).show();
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getId() == R.id.button_alert_enabled)
		{
			alert.setEnabled(isChecked);
			checkToast();
		}
	}
}
