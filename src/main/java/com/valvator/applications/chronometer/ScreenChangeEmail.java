/*
 * Lets the user submit a new account email, confirmed by retyping it and by entering the current
 * password. The same object watches all three fields, so every edit reruns updateAll, which
 * toggles the per-field warning icons and enables the submit button only when all checks pass.
 * Submitting checks connectivity first, then runs a CHANGE_EMAIL service task whose success stores
 * the new email in Settings and closes the screen.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class ScreenChangeEmail extends ScreenBase implements TextWatcher, View.OnClickListener {
	private EditText etEmail;
	private EditText etEmailConfirm;
	private EditText etPassword;
	
	private View ivEmailInvalid;
	private View ivEmailConfirmInvalid;
	private View ivPasswordInvalid;
	private View buttonSubmit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.screen_account_update_change_email, container, false);
		
		etEmail = (EditText) root.findViewById(R.id.change_email_new);
		etEmailConfirm = (EditText) root.findViewById(R.id.change_email_new_confirm);
		etPassword = (EditText) root.findViewById(R.id.change_email_confirm_old);
		
		setupShowPasswordCheckbox(root, etPassword);

		ivEmailInvalid = root.findViewById(R.id.imageViewNewEmailInvalid);
		ivEmailConfirmInvalid = root.findViewById(R.id.imageViewNewConfirmInvalid);
		ivPasswordInvalid = root.findViewById(R.id.imageViewPasswordInvalid);

		buttonSubmit = root.findViewById(R.id.textViewSubmit);
		buttonSubmit.setOnClickListener(this);

		etEmail.addTextChangedListener(this);
		etEmailConfirm.addTextChangedListener(this);
		etPassword.addTextChangedListener(this);
	
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// onTextChanged fires only on edits, so this first pass sets the icons and button state
		// for the fields as they stand when the screen appears.
		updateAll();
	}

	private void updateAll() {
		boolean allValid = true;
		String em = etEmail.getText().toString();
		// The new address must pass Utils.isValidEmail and differ from the stored Settings email,
		// so re-entering the current address counts as invalid.
		if (Utils.isValidEmail(etEmail.getText().toString()) && !em.equals(Settings.getUserEmail())) {
			ivEmailInvalid.setVisibility(View.INVISIBLE);
		}
		else {
			allValid = false;
			ivEmailInvalid.setVisibility(View.VISIBLE);
		}
		
		// Because allValid is tested first, the confirm icon is also shown whenever the email
		// check above failed, even if both fields match.
		if (allValid && etEmail.getText().toString().equals(etEmailConfirm.getText().toString())) {
			ivEmailConfirmInvalid.setVisibility(View.INVISIBLE);
		}
		else {
			allValid = false;
			ivEmailConfirmInvalid.setVisibility(View.VISIBLE);
		}

		// The text is trimmed, so a password of only spaces counts as empty.
		if (etPassword.getText().toString().trim().length() < 1) {
			allValid = false;
			ivPasswordInvalid.setVisibility(View.VISIBLE);
		}
		else {
			ivPasswordInvalid.setVisibility(View.INVISIBLE);
		}
		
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
		if (v.getId() == R.id.textViewSubmit) {
			// Declared final so the anonymous task's onSuccess can save exactly the address that
			// was sent.
			final String em = etEmail.getText().toString();
			String pw = etPassword.getText().toString();
			
			if (!Util.isNetworkAvailable(getLatchedActivity())) {
				newDialogBuilder().setMessage(R.string.webview_no_data_connection_message).setPositiveButton(R.string.general_ok, null).show();
			}
			else {
				// The arguments go in the order new email, then current password.
				new MXServiceTask(this, MXServiceTask.Op.CHANGE_EMAIL) {
					@Override public void onSuccess() {
						Settings.setUserEmail(em);
						ScreenChangeEmail.this.finish();
					}
				}.execute(em, pw);
			}
		}
	}
}
