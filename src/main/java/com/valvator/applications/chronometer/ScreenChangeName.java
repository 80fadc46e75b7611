/*
 * Lets the user edit their first and last name, with both fields prefilled from Settings. Every
 * edit in either field reruns updateAll, which shows a warning icon for each empty field and
 * enables submit only when both are non-empty and at least one differs from the stored name.
 * Submitting checks connectivity, then runs a CHANGE_NAME service task; on success the new names
 * are saved to Settings and the screen closes.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class ScreenChangeName extends ScreenBase implements TextWatcher, View.OnClickListener {
	private EditText etFirstName;
	private EditText etLastName;
	
	private View ivFirstNameInvalid;
	private View ivLastNameInvalid;
	private View buttonSubmit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.screen_account_update_change_name, container, false);
		
		etFirstName = (EditText) root.findViewById(R.id.change_first_name);
		etLastName = (EditText) root.findViewById(R.id.change_last_name);

		ivFirstNameInvalid = root.findViewById(R.id.imageViewFirstNameInvalid);
		ivLastNameInvalid = root.findViewById(R.id.imageViewLastNameInvalid);

		// The fields are filled before the text listeners are attached, so this prefill does not
		// run updateAll while buttonSubmit is still unassigned.
		etFirstName.setText(Settings.getUserNameFirst());
		etLastName.setText(Settings.getUserNameLast());

		buttonSubmit = root.findViewById(R.id.buttonSubmit);
		buttonSubmit.setOnClickListener(this);

		etFirstName.addTextChangedListener(this);
		etLastName.addTextChangedListener(this);
	
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateAll();
	}

	private void updateAll() {
		boolean allValid = true;
		String fn = etFirstName.getText().toString();
		String ln = etLastName.getText().toString();
		// Only an empty string fails here; a name made of just spaces is accepted.
		if (fn.length() == 0) {
			ivFirstNameInvalid.setVisibility(View.VISIBLE);
			allValid = false;
		}
		else
			ivFirstNameInvalid.setVisibility(View.INVISIBLE);
		
		if (ln.length() == 0) {
			ivLastNameInvalid.setVisibility(View.VISIBLE);
			allValid = false;
		}
		else
			ivLastNameInvalid.setVisibility(View.INVISIBLE);
		
		// Unchanged input cannot be submitted: with a stored name of Ann Lee, fields Ann/Lee
		// disable the button while Anne/Lee enable it.
		if (allValid && fn.equals(Settings.getUserNameFirst()) && ln.equals(Settings.getUserNameLast()))
			allValid = false;
		
		buttonSubmit.setEnabled(allValid);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateAll();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonSubmit) {
			final String fn = etFirstName.getText().toString();
			final String ln = etLastName.getText().toString();
			if (!Util.isNetworkAvailable(getLatchedActivity())) {
				newDialogBuilder().setMessage(R.string.webview_no_data_connection_message).setPositiveButton(R.string.general_ok, null).show();
			}
			else {
				// The request sends the stored email and password followed by the new first and
				// last names, in that order.
				new MXServiceTask(this, MXServiceTask.Op.CHANGE_NAME) {
					@Override public void onSuccess() {
						Settings.setUserName(fn, ln);
						ScreenChangeName.this.finish();
					}
				}.execute(Settings.getUserEmail(), Settings.getUserPassword(), fn, ln);
			}
		}
	}
}
