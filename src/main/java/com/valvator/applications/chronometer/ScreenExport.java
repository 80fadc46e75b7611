/*
 * Exports the user's sleep, daily steps and walks for a chosen period as a CSV file and emails it.
 * The period button opens a list dialog and stores the chosen row index. The export button queries
 * the database on a background task, writes the text to a cache file and hands it to the email
 * helper.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.telnonex.activeband.ABDatabase;

import java.io.File;
import java.io.FileWriter;

public class ScreenExport extends ScreenBase implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * Indexes both export_day_strings (labels) and export_day_values (day counts), so the two
	 * arrays must list periods in the same order.
	 */
	private int exportDaysIndex = 0;

	private CompoundButton sleep;
	private CompoundButton steps;
	private CompoundButton walks;

	private Button buttonChooseExportDays;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View root = inflater.inflate(R.layout.screen_export, container, false);

		buttonChooseExportDays = (Button) root.findViewById(R.id.buttonChooseExportDays);
		buttonChooseExportDays.setOnClickListener(this);
		// The button label always matches the current index.
		buttonChooseExportDays.setText(getResources().getStringArray(R.array.export_day_strings)[exportDaysIndex]);
		root.findViewById(R.id.buttonExportNow).setOnClickListener(this);

		// All three boxes start checked. Their states are read only when the export runs, so the
		// empty change listener needs no work.
		sleep = findCheckBox(root, R.id.checkBoxExportSleep, this, true);
		steps = findCheckBox(root, R.id.checkBoxExportDailySteps, this, true);
		walks = findCheckBox(root, R.id.checkBoxExportWalks, this, true);

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(getString(R.string.popup_share_export));
	}

	private CompoundButton findCheckBox(View root, int id, CompoundButton.OnCheckedChangeListener listener, boolean checked)
	{
		// The checked state is set before the listener is attached, so the initial value fires no
		// callback.
		CompoundButton box = (CompoundButton) root.findViewById(id);
		box.setChecked(checked);
		box.setOnCheckedChangeListener(listener);
		return box;
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked)
	{
	}

	@Override
	public void onClick(final View v)
	{
		if (v.getId() == R.id.buttonChooseExportDays)
		{
			newDialogBuilder().setTitle(R.string.popup_title_choose_ttime_period)
					.setItems(R.array.export_day_strings, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The tapped row index becomes the new period for the next export.
							exportDaysIndex = which;
							buttonChooseExportDays.setText(getResources().getStringArray(R.array.export_day_strings)[which]);
						}
					}).setNegativeButton(R.string.general_button_cancel, null).show();
		}
		else if (v.getId() == R.id.buttonExportNow)
		{
			// Unlike the save screen, this spinner shows at once and closes when the export
			// returns.
			final AlertDialog progressDialog = newDialogBuilder().setTitle(R.string.popup_title_generating)
					.setView(View.inflate(getLatchedActivity(), R.layout.popup_spinner, null)).show();

			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					// The day count is taken from the values array at the same index as the shown
					// label.
					int days = getResources().getIntArray(R.array.export_day_values)[exportDaysIndex];
					return ABDatabase.database().exportCSVFile(sleep.isChecked(), steps.isChecked(), walks.isChecked(), true, days);
				}

				@Override
				protected void onPostExecute(String result)
				{
					progressDialog.dismiss();

					try
					{
						// Each export overwrites the same file name in the app cache directory.
						File file = new File(getLatchedActivity().getCacheDir(), "export.csv");
						FileWriter writer = new FileWriter(file);
						writer.write(result);
						writer.close();

						// The recipient is the user's email only for NORMAL accounts and empty for
						// any other account type.
						Utils.emailFile(getLatchedActivity(), file,
								Settings.getUserAccountType() == Settings.AccountType.NORMAL ? Settings.getUserEmail() : "", getResources().getString(
										R.string.email_subject_export), getResources().getString(R.string.email_body_export));
					}
					catch (Exception e)
					{
						// A write or email failure is only logged, and the user sees no message.
						e.printStackTrace();
					}
				}
			}.execute();
		}
	}
}
