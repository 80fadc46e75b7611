/*
 * Sign-in screen for an account, shown either inside a setup wizard or on its own. Each edit to
 * the email or password field re-runs validation, which shows the invalid-field markers and sets a
 * flag that the sign-in click checks before any network call. A successful sign-in stores the
 * credentials and triggers a server download. In wizard mode the task's dialog is kept as
 * restoringDialog, and the sync listener dismisses it and finishes the wizard on the first
 * download callback; otherwise the screen closes at once.
 */
package com.valvator.applications.chronometer;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ScreenAccountLogin extends ScreenWizardBase implements View.OnClickListener, TextWatcher {

	private EditText etEmail;
	private EditText etPassword;
	private View buttonForgotPasswd;
	private View buttonSignIn;
	private View ivEmailInvalid;
	private View ivPasswordInvalid;
	
	/**
	 * Starts false, so a sign-in click before the first updateAll is refused.
	 */
	private boolean allFieldsValid = false;

	/**
	 * Non-null only between a wizard-mode sign-in success and the first sync callback;
	 * dismissDialogFinishWizard uses it as a one-shot guard.
	 */
	private Dialog restoringDialog;
	// Closes the restoring dialog and finishes the wizard as soon as the download reports back
	private ServerSync.Listener syncListener = new ServerSync.Listener() {
		
		@Override
		public void onFinished(boolean upload) {
			dismissDialogFinishWizard();
		}
		
		@Override
		public void onDownloadProgress(int numDownloaded) {
			dismissDialogFinishWizard();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.screen_account_login, container, false);
		
		etEmail = (EditText) rootView.findViewById(R.id.edit_account_text_field_email);
		etPassword = (EditText) rootView.findViewById(R.id.edit_account_text_field_password);
		setupShowPasswordCheckbox(rootView, etPassword);
		
		etEmail.addTextChangedListener(this);
		etPassword.addTextChangedListener(this);
		
		ivEmailInvalid = rootView.findViewById(R.id.imageViewEmailInvalid);
		ivPasswordInvalid = rootView.findViewById(R.id.imageViewPasswordInvalid);
		
		buttonSignIn = rootView.findViewById(R.id.buttonSignIn);
		buttonSignIn.setOnClickListener(this);
		
		buttonForgotPasswd = rootView.findViewById(R.id.buttonForgotPassword);
		buttonForgotPasswd.setOnClickListener(this);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Re-validates on resume so the markers and the flag match any text already in the fields.
		updateAll();
		
		if(!isWizardChild()) {
			setTitle(getString(R.string.settings_account));
		}
	}

	@Override
	public void onWizardNext() {
		
	}
	
	/**
	 * The flag starts true and each failing check clears it, so the two markers are set
	 * independently: a bad email with password "x" shows only the email marker. A password of only
	 * spaces counts as empty because of trim.
	 */
	public void updateAll() {
		updateBottom();
		
		allFieldsValid = true;
		if(!Utils.isValidEmail(etEmail.getText().toString())) {
			allFieldsValid = false;
			ivEmailInvalid.setVisibility(View.VISIBLE);
		}
		else {
			ivEmailInvalid.setVisibility(View.GONE);
		}
		
		if(etPassword.getText().toString().trim().length() < 1) {
			allFieldsValid = false;
			ivPasswordInvalid.setVisibility(View.VISIBLE);
		}
		else {
			ivPasswordInvalid.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setupWizardNextButton(Button next) {
		// Hidden because this screen advances through its own sign-in button.
		next.setVisibility(View.INVISIBLE);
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
		if(v.getId() == R.id.buttonSignIn) {
			
			// The names come from settings, not from this screen, and are saved again with the
			// email even when validation fails below.
			String fn = Settings.getUserNameFirst();
			String ln = Settings.getUserNameLast();
			final String em = etEmail.getText().toString();
			final String pw = etPassword.getText().toString();
			
			Settings.setUserName(fn, ln);
			Settings.setUserEmail(em);
			
			if(!allFieldsValid) {
				Toast.makeText(getLatchedActivity(), getString(R.string.toast_all_fields_required), Toast.LENGTH_LONG).show();
				return;
			}
			if (!Util.isNetworkAvailable(getLatchedActivity())) {
				newDialogBuilder()
						.setMessage(R.string.webview_no_data_connection_message)
						.setPositiveButton(R.string.general_ok, null)
						.show();
			}
			else {
				new MXServiceTask(this, MXServiceTask.Op.SIGNING_IN) {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// In the wizard the dialog is kept up so it can later become
						// restoringDialog.
						keepDialogUp = ScreenAccountLogin.this.isWizardChild();
					}
					@Override
					public void onSuccess() {
						Settings.setUserPassword(pw);
						Settings.setUserAccountType(Settings.AccountType.NORMAL);
						if(ScreenAccountLogin.this.isWizardChild()) {
							Settings.setWizardDone();
							restoringDialog = dialog;
							ServerSync.getInstance().addListener(syncListener);
						}
						else {
							ScreenAccountLogin.this.finish();
						}
						// Upload before download is requested only outside the wizard.
						Settings.needUploadBeforeDownload(!ScreenAccountLogin.this.isWizardChild());
						ServerSync.getInstance().triggerDownload();
					}
				}.execute(em, pw, fn, ln);
			}
		}
		else if(v.getId() == R.id.buttonForgotPassword) {
			// Only a valid-looking email is copied to settings here; an invalid one is not
			// saved.
			if (ivEmailInvalid.getVisibility() != View.VISIBLE) {
				String em = etEmail.getText().toString();
				Settings.setUserEmail(em);
			}
			
			showScreen(new ScreenForgotPassword());
		}
		
	}
	
	/**
	 * Being synchronized and checking for null makes this run once, even though both listener
	 * callbacks call it. The listener is removed before the wizard finishes.
	 */
	private synchronized void dismissDialogFinishWizard() {
		if(restoringDialog != null) {
			ServerSync.getInstance().removeListener(syncListener);
			restoringDialog.dismiss();
			restoringDialog = null;
			Util.setThemeForPrimaryDevice(getLatchedActivity());
			finishWizard();
		}
	}
}
