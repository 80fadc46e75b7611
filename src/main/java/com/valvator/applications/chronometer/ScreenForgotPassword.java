/*
 * Wizard screen that asks for the account email to send a password reset to. The field is
 * pre-filled from Settings, and every text change and every resume re-runs updateAll to show or
 * hide the invalid marker and enable submit. Submit runs an MXServiceTask whose success handler
 * stores the address, clears the saved password, closes the screen and shows a confirmation
 * dialog.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

/**
 * Screen for requesting a password reset by email. The submit button stays disabled until the
 * field holds an address that passes Utils.isValidEmail.
 */
public class ScreenForgotPassword extends ScreenWizardBase implements View.OnClickListener, TextWatcher {
    private EditText etEmail;
    private View ivEmailInvalid;
    private View buttonSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.screen_account_forgot_password, container, false);
        // The views are kept in fields because updateAll and the success handler read them later.
        etEmail = (EditText) root.findViewById(R.id.forgot_email_input);
        ivEmailInvalid = root.findViewById(R.id.imageViewEmailInvalid);
        buttonSubmit = root.findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(this);
        // The listener is attached before the field is pre-filled, so setting the text below
        // already runs updateAll once.
        etEmail.addTextChangedListener(this);

        //pre-populate email field
        etEmail.setText(Settings.getUserEmail());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks on every resume, so the marker and the button match the field even when no
        // text has changed since creation.
        updateAll();
    }

    @Override
    public void setupWizardNextButton(Button next) {
        // INVISIBLE hides the wizard's next button but keeps its place in the layout; this screen
        // moves on only through submit.
        next.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the invalid marker and disables submit whenever the current text fails validation,
     * including when the field is empty.
     */
    public void updateAll() {
        updateBottom();

        // Submit starts enabled and is disabled only when validation fails.
        boolean en = true;

        String s = etEmail.getText().toString();
            if (!Utils.isValidEmail(s)) {
                en = false;
                ivEmailInvalid.setVisibility(View.VISIBLE);
            } else {
                ivEmailInvalid.setVisibility(View.INVISIBLE);
            }

        buttonSubmit.setEnabled(en);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonSubmit) {
            // The task receives the field text at the moment of the tap; the button being enabled
            // means that text passed isValidEmail.
            new MXServiceTask(this, MXServiceTask.Op.FORGOT_PASSWORD) {
                @Override
                public void onSuccess() {

                    // The address is read again when the request succeeds, not taken from the
                    // value passed to execute, so it follows any edit made meanwhile.
                    String email = etEmail.getText().toString();
                    Settings.setUserEmail(email);
                    // The stored password is cleared because a reset has been requested for this
                    // account.
                    Settings.setUserPassword("");

                    // finish runs before the dialog is shown, so the confirmation appears over
                    // whatever screen comes next.
                    finish();
                    newDialogBuilder().setTitle(R.string.popup_title_forgot_password).
                            setMessage(getString(R.string.popup_message_password_send_to_email, email))
                            .setNegativeButton(R.string.general_ok, null).show();
                }
            }.execute(etEmail.getText().toString());
        }
    }

    /**
     * Left empty: only onTextChanged is needed, but TextWatcher requires all three methods.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke and on the setText in onCreateView.
        updateAll();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
