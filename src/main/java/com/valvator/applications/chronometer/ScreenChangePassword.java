/*
 * Lets the user set a new password by typing it twice and supplying the current one, which a
 * caller may prefill through the BUNDLE_KEY_OLD_PASSWORD argument. Each edit in any of the three
 * fields reruns updateAll to toggle the warning icons and the submit button. Submitting checks
 * connectivity, then runs a CHANGE_PASSWORD service task; success saves the new password, marks
 * the account type NORMAL in Settings and closes the screen.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class ScreenChangePassword extends ScreenBase implements
		TextWatcher, View.OnClickListener {
	private EditText etPasswordNew;
	private EditText etPasswordConfirm;
	private EditText etPasswordOld;
	private View ivPasswordNewInvalid;
	private View ivPasswordConfirmInvalid;
	private View ivPasswordOldInvalid;
	private View buttonSubmit;
	/**
	 * Holds the current password taken from the arguments; it stays null when the screen is
	 * created without arguments.
	 */
	private String oldPassword;

	public static final String BUNDLE_KEY_OLD_PASSWORD = "oldPassword";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		
		if (args != null) {
			// A missing key yields the empty string, which leaves the old-password field blank.
			oldPassword = args.getString(BUNDLE_KEY_OLD_PASSWORD, "");
		}
		
		View root = inflater.inflate(R.layout.screen_account_update_change_password, container, false);
		
		etPasswordNew = (EditText) root.findViewById(R.id.change_password_new);
		etPasswordConfirm = (EditText) root.findViewById(R.id.change_password_new_confirm);
		etPasswordOld = (EditText) root.findViewById(R.id.change_password_confirm_old);
		
		
		// The field is prefilled before the text listeners are added below, so this setText does
		// not trigger updateAll while the icons and button are still unassigned.
		etPasswordOld.setText(oldPassword);
		
		ivPasswordNewInvalid = root.findViewById(R.id.imageViewNewPasswordInvalid);
		ivPasswordConfirmInvalid = root.findViewById(R.id.imageViewConfirmPasswordInvalid);
		ivPasswordOldInvalid = root.findViewById(R.id.imageViewOldPasswordInvalid);

		buttonSubmit = root.findViewById(R.id.buttonSubmit);
		buttonSubmit.setOnClickListener(this);

		etPasswordNew.addTextChangedListener(this);
		etPasswordConfirm.addTextChangedListener(this);
		etPasswordOld.addTextChangedListener(this);
		
		setupShowPasswordCheckbox(root, etPasswordNew, etPasswordOld, etPasswordConfirm);
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateAll();
	}

	private void updateAll() {
		boolean allValid = true;
		// The new password needs at least 8 characters: abc12345 passes, while abc1234 fails.
		if (etPasswordNew.getText().length() < 8) {
			ivPasswordNewInvalid.setVisibility(View.VISIBLE);
			allValid = false;
		} else
			ivPasswordNewInvalid.setVisibility(View.INVISIBLE);

		// The match is checked only when the new password passed, so a too-short new password also
		// shows the confirm icon.
		if (allValid
				&& etPasswordConfirm.getText().toString()
						.equals(etPasswordNew.getText().toString()))
			ivPasswordConfirmInvalid.setVisibility(View.INVISIBLE);
		else {
			ivPasswordConfirmInvalid.setVisibility(View.VISIBLE);
			allValid = false;
		}

		// The old password only has to be non-empty, and spaces count as content.
		if (etPasswordOld.getText().length() < 1) {
			ivPasswordOldInvalid.setVisibility(View.VISIBLE);
			allValid = false;
		} else
			ivPasswordOldInvalid.setVisibility(View.INVISIBLE);

		buttonSubmit.setEnabled(allValid);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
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
			final String pw = etPasswordNew.getText().toString();
			final String oldpw = etPasswordOld.getText().toString();
			if (!Util.isNetworkAvailable(getLatchedActivity())) {
				newDialogBuilder().setMessage(R.string.webview_no_data_connection_message).setPositiveButton(R.string.general_ok, null).show();
			}
			else {
				// The task receives the new password first, then the old one.
				new MXServiceTask(this, MXServiceTask.Op.CHANGE_PASSWORD) {
					@Override public void onSuccess() {
						Settings.setUserPassword(pw);
						Settings.setUserAccountType(Settings.AccountType.NORMAL);
						ScreenChangePassword.this.finish();
					}
				}.execute(pw, oldpw);
			}
		}
	}
}
