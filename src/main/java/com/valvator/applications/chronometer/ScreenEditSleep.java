/*
 * Lets the user create or edit one sleep record by setting its bed time and rise time. onStart
 * fills two calendars, either from a date argument seeded with the last saved times or defaults,
 * or from a stored recording looked up by id. The radio group picks which calendar the time and
 * date dialogs edit, and updateAll redraws the screen after each change. Save converts both
 * calendars to epoch seconds and, on a background task, creates, replaces or changes the record.
 * It also stores the rise time and duration for the next creation, reports the result and closes
 * the screen.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepRecording;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ScreenEditSleep extends ScreenBase implements View.OnClickListener ,
	android.widget.RadioGroup.OnCheckedChangeListener
{
	/**
	 * Preference keys: the rise time as minutes after midnight, and the sleep length in minutes.
	 * Both are written on every save and read only when creating.
	 */
	private static final String PREF_SLEEP_END = "PREF_SLEEP_END";
	private static final String PREF_SLEEP_DURATION = "PREF_SLEEP_DURATION";

	private RadioGroup picker;
	private TextView tvInfo;
	private TextView tvDate, tvTime;
	private View buttonCancel, buttonDelete, buttonSave;
	/**
	 * Null while creating and set in onStart while editing. updateAll and the save task both
	 * branch on it.
	 */
	private ABSleepRecording recording;
	/**
	 * startTime holds the bed time and endTime the rise time. The pickers write straight into
	 * these two objects.
	 */
	private Calendar startTime = Calendar.getInstance();
	private Calendar endTime = Calendar.getInstance();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChronometerApplication.getApplication());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.screen_sleep_edit, container, false);
		picker = (RadioGroup) root.findViewById(R.id.picker);
		tvInfo = (TextView) root.findViewById(R.id.textViewInfo);

		buttonCancel = root.findViewById(R.id.button_cancel);
		buttonDelete = root.findViewById(R.id.button_delete);
		buttonSave = root.findViewById(R.id.button_save);
		tvDate = (TextView) root.findViewById(R.id.text_view_date);
		tvTime = (TextView) root.findViewById(R.id.text_viiew_time);

		buttonCancel.setOnClickListener(this);
		buttonDelete.setOnClickListener(this);
		buttonSave.setOnClickListener(this);
		picker.setOnCheckedChangeListener(this);

		root.findViewById(R.id.button_change_time).setOnClickListener(this);
		root.findViewById(R.id.button_change_date).setOnClickListener(this);

		return root;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// A positive dateMS means a new record for that day; otherwise the record is loaded by the
		// "dbid" argument.
		long dateMS = getArguments().getLong("dateMS", 0);

		if (dateMS > 0)
		{
			// creating
			Date date = new Date(dateMS);
			endTime.setTime(date);
			startTime.setTime(date);
			// The bed time starts on the day before the rise day, so an evening hour lands on the
			// night before the morning.
			startTime.add(Calendar.DATE, -1);

			int endMinutes = prefs.getInt(PREF_SLEEP_END, -1);
			int durationMins = prefs.getInt(PREF_SLEEP_DURATION, -1);

			// Example with no saved values: dateMS on day D gives a bed time of D-1 22:00 and a
			// rise time of D 07:00.
			if (endMinutes == -1 || durationMins == -1)
			{
				// defaults
				Utils.initCalendarTime(startTime, 22, 00, 0);
				Utils.initCalendarTime(endTime, 7, 00, 0);
			}
			else
			{
				// prev record
				Utils.initCalendarTime(endTime, endMinutes / 60, endMinutes % 60, 0);

				// The bed time is worked back from the rise time. A saved end of 450 (07:30) and a
				// duration of 510 give 23:00 on the previous day.
				startTime.setTimeInMillis(endTime.getTimeInMillis());
				startTime.add(Calendar.MINUTE, -durationMins);
			}
		}
		else
		{
			// editing
			long dbid = getArguments().getLong("dbid");
			ABDatabase db = ABDatabase.database();
			recording = (ABSleepRecording) db.recordingRecForId(dbid);

			// The recording stores seconds since the epoch, scaled here to milliseconds.
			startTime.setTimeInMillis(1000l * recording.startDateGMT());
			endTime.setTimeInMillis(1000l * recording.endDateGMT());

			// Each calendar moves to the band's offset, so its hour and minute fields show
			// band-local time.
			setCalendarTimeZone(startTime, recording.bandTimeZone());
			setCalendarTimeZone(endTime, recording.bandTimeZoneEnd());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		boolean creating = false;
		long dateMS = getArguments().getLong("dateMS", 0);
		if (dateMS != 0) creating = true;

		if (creating) setTitle(getString(R.string.screen_title_create_sleep_record));
		else setTitle(getString(R.string.screen_title_edit_sleep_record));
		updateAll();
	}

	private void updateAll()
	{
		// Delete is shown only when an existing record is being edited.
		if (recording == null)
		{
			buttonDelete.setVisibility(View.GONE);
			tvInfo.setText(R.string.sleep_create_info);
		}
		else
		{
			buttonDelete.setVisibility(View.VISIBLE);
			tvInfo.setText(R.string.sleep_edit_info);
		}

		Calendar cal = null;
		// The radio selection decides which calendar is displayed.
		if (picker.getCheckedRadioButtonId() == R.id.radioButtonBedTime) cal = startTime;
		else if (picker.getCheckedRadioButtonId() == R.id.radioButtonRiseTime) cal = endTime;

		Util.setTimeFieldFormatted(getLatchedActivity(), tvTime, cal);

		// The date shows the "today" label when it falls on the current day, otherwise a short
		// locale date.
		if (Utils.isSameDay(cal.getTime(), new Date())) tvDate.setText(R.string.general_today);
		else
		{
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			tvDate.setText(df.format(cal.getTime()));
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_change_time)
		{
			final Calendar cal;
			// Any selection other than bed time edits the rise time.
			if (picker.getCheckedRadioButtonId() == R.id.radioButtonBedTime) cal = startTime;
			else cal = endTime;

			TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				{
					// Only the hour and minute change; the date stays, then a future result is
					// pulled back to now.
					Utils.initCalendarTime(cal, hourOfDay, minute, 0);
					clampCalendar(cal);
					updateAll();
				}
			};

			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);

			IntervalTimePickerDialog dialog = new IntervalTimePickerDialog(getLatchedActivity(), listener, hour, min, 5);
			dialog.setTitle(R.string.popup_title_set_time);
			dialog.show();
		}
		else if (v.getId() == R.id.button_change_date)
		{
			final Calendar startTime;
			// This local variable hides the field and holds whichever calendar is selected.
			if (picker.getCheckedRadioButtonId() == R.id.radioButtonBedTime) startTime = this.startTime;
			else startTime = endTime;

			final DatePicker dp = new DatePicker(getLatchedActivity());
			dp.init(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH), null);
			dp.setCalendarViewShown(false);
			final Calendar cal = startTime;

			newDialogBuilder().setTitle(R.string.general_popup_set_date).setView(dp)
					.setNegativeButton(R.string.general_button_cancel, null).setPositiveButton(R.string.general_button_done, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The picked day is written into the selected calendar, then clamped the same
					// way as a time change.
					Utils.initCalendar(cal, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
					clampCalendar(cal);
					updateAll();
				}
			}).show();
		}
		else if (v.getId() == R.id.button_cancel)
		{
			finish();
		}
		else if (v.getId() == R.id.button_delete)
		{
			// Reachable only while editing, because the button is hidden when recording is null.
			ABDatabase.database().deleteRecording(recording.dbid());
			finish();
		}
		else if (v.getId() == R.id.button_save)
		{
			new AsyncTask<Void, Void, ABDefs.ABResult>()
			{
				// The spinner appears only if the task is still running 300 ms after start, so
				// quick saves show no dialog.
				AlertDialog progressDialog = newDialogBuilder().setTitle(R.string.popup_title_generating)
						.setView(View.inflate(getLatchedActivity(), R.layout.popup_spinner, null)).create();
				boolean done = false;

				@Override
				protected void onPreExecute()
				{
					v.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (!done) progressDialog.show();
						}
					}, 300);
				};

				@Override
				protected ABDefs.ABResult doInBackground(Void... params)
				{
					// Both times are cut to whole epoch seconds before they reach the database.
					int start = (int) (startTime.getTimeInMillis() / 1000l);
					int end = (int) (endTime.getTimeInMillis() / 1000l);

					// A span of more than one day moves the start forward a day. Bed D-1 22:00 and
					// rise D+1 07:00 is 33 h, which becomes D 22:00 to D+1 07:00.
					if (end - start > 86400) start += 86400;

					ABDefs.ABResult result;

					if (recording == null)
					{
						// Offsets of the device zone at each instant, in seconds. Adding them
						// gives local seconds, e.g. +7200 for UTC+2.
						int tzStart = TimeZone.getDefault().getOffset(startTime.getTimeInMillis()) / 1000;
						int tzEnd = TimeZone.getDefault().getOffset(endTime.getTimeInMillis()) / 1000;

						int startBlt = start + tzStart;
						int endBlt = end + tzEnd;

						ABSleepRecording check[] = new ABSleepRecording[1];
						// A new record is built from band data using local seconds. Only a NO_DATA
						// result falls back to manual entry with epoch seconds plus the start
						// offset.
						result = ABDatabase.database().createSleepRecording(check, startBlt, endBlt);

						// enter the sleep manually only if the band has no data for this period
						if (result == ABDefs.ABResult.NO_DATA)
						{
							ABSleepRecording rec[] = new ABSleepRecording[1];
							result = ABDatabase.database().manuallyEnterSleep(start, end, tzStart, Convert.toABLocation(getApp().getLocation()), rec);

							if (result == ABDefs.ABResult.OK)
							{
								getLatchedActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										newDialogBuilder().setTitle(R.string.popup_title_sleep_recovery).setMessage(R.string.popup_message_recording_created)
												.setNegativeButton(R.string.general_ok, null).show();
									}
								});
							}
						}
					}
					else if (recording.isManuallyCreated())
					{
						// An edited manual record must keep its start before its end; otherwise it
						// fails with PARAM_ERR and nothing is deleted.
						if (start >= end) result = ABDefs.ABResult.PARAM_ERR;
						else
						{
							int tzStart = TimeZone.getDefault().getOffset(startTime.getTimeInMillis()) / 1000;

							ABDatabase abdb = ABDatabase.database();
							// A manual record is replaced by deleting it and entering it again. If
							// the new entry fails, the old span is entered again.
							int oldStart = (int) recording.startDateGMT();
							int oldEnd = (int) recording.endDateGMT();
							abdb.deleteRecording(recording.dbid());
							ABSleepRecording rec[] = new ABSleepRecording[1];
							result = abdb.manuallyEnterSleep(start, end, tzStart, Convert.toABLocation(getApp().getLocation()), rec);
							if (result != ABDefs.ABResult.OK) abdb.manuallyEnterSleep(oldStart, oldEnd, recording.bandTimeZone(),
									recording.location(), new ABSleepRecording[1]);
						}
					}
					else result = ABDatabase.database().changeSleepRecordingTimes(recording, start, recording.bandTimeZone(), end,
							recording.bandTimeZoneEnd(), new ABSleepRecording[1]);

					// store prefs
					int endMinutes = endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE);
					// Stored after every save, even a failed one. A rise at 07:30 stores 450, and
					// an 8.5 h span stores 510.
					int durationMins = (end - start) / 60;

					SharedPreferences.Editor prefsEdit = prefs.edit();
					prefsEdit.putInt(PREF_SLEEP_END, endMinutes);
					prefsEdit.putInt(PREF_SLEEP_DURATION, durationMins);
					prefsEdit.apply();

					return result;
				}

				@Override
				protected void onPostExecute(ABDefs.ABResult result)
				{
					// Setting done stops the delayed spinner from appearing after the task has
					// finished.
					done = true;
					progressDialog.dismiss();

					// OK closes silently. OVERLAPPING gets its own message, and every other result
					// shows the no-data message before the screen closes.
					switch (result)
					{
					case OK:
					{
						break;
					}
					case OVERLAPPING:
					{
						newDialogBuilder().setTitle(R.string.popup_title_sleep_recovery).setMessage(R.string.popup_message_data_overlapp)
								.setNegativeButton(R.string.general_ok, null).show();
						break;
					}
					default:
					{
						newDialogBuilder().setTitle(R.string.popup_title_sleep_recovery).setMessage(R.string.popup_message_no_data)
								.setNegativeButton(R.string.general_ok, null).show();
					}
					}

					finish();
				}
			}.execute();

		}
	}

	/**
	 * A time later than now is replaced by now rounded down to a 5 minute step. For example,
	 * 10:07:30 becomes 10:05:00. Past times are left unchanged.
	 */
	private void clampCalendar(Calendar cal)
	{
		long time = cal.getTimeInMillis();
		long now = System.currentTimeMillis();
		if (time > now)
		{
			now = now - now % (5 * 60 * 1000); // round down to a 5 minute step
			cal.setTimeInMillis(now);
		}
	}

	/**
	 * offsetSecs is in seconds, e.g. 3600 becomes 3600000 ms. The zone is kept when it already
	 * gives that offset at the calendar's instant; otherwise a fixed-offset zone with no DST rules
	 * replaces it.
	 */
	private void setCalendarTimeZone(Calendar cal, int offsetSecs)
	{
		int offsetMillis = offsetSecs * 1000;
		int currOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis());
		if (currOffset == offsetMillis) return;

		// set new timezone.
		// TODO find one that matches offset (with DST!)

		SimpleTimeZone stz = new SimpleTimeZone(offsetMillis, "bandlocal");
		cal.setTimeZone(stz);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Switching between bed time and rise time redraws the shown date and time.
		updateAll();

	}
}
