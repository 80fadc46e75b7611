/*
 * Collects name, email and password to create a normal account, either as a wizard step or from
 * the settings. Each text edit, each resume and the terms checkbox call updateAll. updateAll
 * re-checks every field, shows an invalid marker next to each failing one and stores the overall
 * result in allFieldsValid. Submitting (wizard next, the sign-in button, or button_next) goes
 * through tryLogin. tryLogin checks the fields, the terms and the network in order, then sends a
 * CREATE_ACCOUNT task. On success the password and the NORMAL type are stored, an upload is
 * triggered, and the wizard or screen is closed.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.valvator.applications.chronometer.MXServiceTask.Op;
import com.valvator.applications.chronometer.Settings.AccountType;

public class ScreenAccountCreate extends ScreenWizardBase implements ABBandEventListener, OnClickListener, OnCheckedChangeListener, TextWatcher
{
    private View                      root;
    private EditText                  etFirstName;
    private EditText                  etLastName;
    private EditText                  etEmail;
    private EditText                  etPassword;
    private EditText                  etPasswordConfirm;
    private CompoundButton            checkBoxReceiveEmail;
    private CompoundButton            checkBoxReceiveEmail_Brand;
    private CompoundButton            checkBoxAcceptTerms;
    
    private View                      ivFirstNameInvalid;
    private View                      ivLastNameInvalid;
    private View                      ivEmailInvalid;
    private View                      ivPasswordInvalid;
    private View                      ivPasswordConfirmInvalid;
    
    /**
     * Starts false and is only recomputed by updateAll. tryLogin trusts the value from the last
     * updateAll, which onResume guarantees has run at least once.
     */
    private boolean                   allFieldsValid = false;
    
    @Override public void onCreate ( final Bundle bundle )
    {
        super.onCreate ( bundle );
    }
    
    @Override public View onCreateView ( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        root = inflater.inflate ( R.layout.screen_account_create, container, false );
        
        etFirstName = ( EditText ) root.findViewById ( R.id.edit_account_text_field_name_first );
        etLastName = ( EditText ) root.findViewById ( R.id.edit_account_text_field_name_last );
        etEmail = ( EditText ) root.findViewById ( R.id.edit_account_text_field_email );
        etPassword = ( EditText ) root.findViewById ( R.id.edit_account_text_field_password );
        etPasswordConfirm = ( EditText ) root.findViewById ( R.id.edit_account_text_field_password_confirm );
        // Both password fields are passed to the shared show-password helper from the base class.
        setupShowPasswordCheckbox ( root, etPassword, etPasswordConfirm );

        // Prefill the name fields from the stored settings.
        etFirstName.setText ( Settings.getUserNameFirst () );
        etLastName.setText ( Settings.getUserNameLast () );

        // Listeners are added after the name prefill, so filling the fields does not call
        // updateAll before every view field is assigned.
        etFirstName.addTextChangedListener ( this );
        etLastName.addTextChangedListener ( this );
        etEmail.addTextChangedListener ( this );
        etPassword.addTextChangedListener ( this );
        etPasswordConfirm.addTextChangedListener ( this );
        
        checkBoxReceiveEmail = ( CompoundButton ) root.findViewById ( R.id.checkboxReceiveEmail );
        // The stored preference is applied before the listener is attached, so this initial
        // setChecked does not write back to Settings.
        checkBoxReceiveEmail.setChecked ( Settings.isUserReceiveEmails () );
        checkBoxReceiveEmail.setOnCheckedChangeListener ( this );
        
        checkBoxReceiveEmail_Brand = ( CompoundButton ) root.findViewById ( R.id.checkboxReceiveEmail_Brand );
        checkBoxReceiveEmail_Brand.setChecked ( Settings.isUserReceiveEmails_Brand () );
        checkBoxReceiveEmail_Brand.setOnCheckedChangeListener ( this );
        
        checkBoxAcceptTerms = ( CompoundButton ) root.findViewById ( R.id.checkBoxAcceptTerms );
        // The terms box starts unchecked each time the view is created, so acceptance must be
        // given again.
        checkBoxAcceptTerms.setChecked ( false );
        checkBoxAcceptTerms.setOnCheckedChangeListener ( this );
        
        ivFirstNameInvalid = root.findViewById ( R.id.imageViewFirstNameInvalid );
        ivLastNameInvalid = root.findViewById ( R.id.imageViewLastNameInvalid );
        ivEmailInvalid = root.findViewById ( R.id.imageViewEmailInvalid );
        ivPasswordInvalid = root.findViewById ( R.id.imageViewPasswordInvalid );
        ivPasswordConfirmInvalid = root.findViewById ( R.id.ImageViewPasswordConfirmInvalid );

        root.findViewById ( R.id.textViewTermsOfService ).setOnClickListener ( this );
        root.findViewById ( R.id.textViewPrivacyPolicy ).setOnClickListener ( this );
        
        // Inside the wizard the sign-in row is hidden. In the settings its button submits through
        // tryLogin.
        if ( isWizardChild () )
        {
            root.findViewById ( R.id.layoutLoginButton ).setVisibility ( View.GONE );
        }
        else
        {
            root.findViewById ( R.id.buttonSignIn ).setOnClickListener ( this );
        }
        
        return root;
    }
    
    public void updateAll ()
    {
        // The bottom area is refreshed first, then every rule is evaluated with no early exit, so
        // each marker always matches its field.
        updateBottom ();
        
        allFieldsValid = true;
        
        // Names are trimmed, so "   " counts as empty and is invalid.
        if ( etFirstName.getText ().toString ().trim ().length () == 0 )
        {
            allFieldsValid = false;
            ivFirstNameInvalid.setVisibility ( View.VISIBLE );
        }
        else
        {
            ivFirstNameInvalid.setVisibility ( View.GONE );
        }
        
        if ( etLastName.getText ().toString ().trim ().length () == 0 )
        {
            allFieldsValid = false;
            ivLastNameInvalid.setVisibility ( View.VISIBLE );
        }
        else
        {
            ivLastNameInvalid.setVisibility ( View.GONE );
        }
        
        // The email text is checked by Utils.isValidEmail as typed, without trimming.
        if ( !Utils.isValidEmail ( etEmail.getText ().toString () ) )
        {
            allFieldsValid = false;
            ivEmailInvalid.setVisibility ( View.VISIBLE );
        }
        else
        {
            ivEmailInvalid.setVisibility ( View.GONE );
        }
        
        // Password length is counted after trimming: "  abcdefg " trims to 7 characters and fails,
        // while "abcdefgh" passes with 8.
        if ( etPassword.getText ().toString ().trim ().length () < 8 )
        {
            allFieldsValid = false;
            ivPasswordInvalid.setVisibility ( View.VISIBLE );
        }
        else
        {
            ivPasswordInvalid.setVisibility ( View.GONE );
        }
        
        // The confirmation must be non-empty and equal the password exactly, untrimmed, so "abc"
        // against "abc " fails.
        if ( etPasswordConfirm.getText ().toString ().isEmpty () || !etPasswordConfirm.getText ().toString ().equals ( etPassword.getText ().toString () ) )
        {
            allFieldsValid = false;
            ivPasswordConfirmInvalid.setVisibility ( View.VISIBLE );
        }
        else
        {
            ivPasswordConfirmInvalid.setVisibility ( View.GONE );
        }
    }
    
    /**
     * Left empty, so the next button keeps the text it already has.
     */
    @Override public void setupWizardNextButton ( final Button next )
    {
    }

    @Override public void onWizardNext ()
    {
        tryLogin ();
    }
    
    /**
     * Checks run in order, and only the first failing one is reported. Invalid fields win over
     * unaccepted terms, and both win over a missing network.
     */
    private void tryLogin ()
    {
        if ( !allFieldsValid )
        {
            Toast.makeText ( getLatchedActivity (), getString ( R.string.toast_all_fields_required ), Toast.LENGTH_LONG ).show ();
        }
        else if ( !checkBoxAcceptTerms.isChecked () )
        {
            Toast.makeText ( getLatchedActivity (), getString ( R.string.toast_accept_terms ), Toast.LENGTH_LONG ).show ();
        }
        else if ( !Util.isNetworkAvailable ( getLatchedActivity () ) )
        {
            newDialogBuilder ().setMessage ( R.string.webview_no_data_connection_message ).setPositiveButton ( R.string.general_ok, null ).show ();
        }
        else
        {
            login ();
        }
    }
    
    private void login ()
    {
        // Raw, untrimmed text is sent; trimming is used only for validation.
        final String fn = etFirstName.getText ().toString ();
        final String ln = etLastName.getText ().toString ();
        final String em = etEmail.getText ().toString ();
        final String pw = etPassword.getText ().toString ();
        
        // Name and email are stored before the request, so they stay saved even if account
        // creation fails. The password is stored only on success.
        Settings.setUserName ( fn, ln );
        Settings.setUserEmail ( em );
        
        // The task receives, in order, first name, last name, email, password, then the two email
        // preference flags as "true" or "false" strings read from Settings.
        new MXServiceTask ( this, Op.CREATE_ACCOUNT )
        {
            @Override public void onSuccess ()
            {
                Settings.setUserPassword ( pw );
                Settings.setUserAccountType ( AccountType.NORMAL );
                // After the account exists, an upload is triggered through the shared ServerSync
                // instance.
                ServerSync.getInstance ().triggerUpload ();
                // A wizard step ends the whole wizard; in the settings only this screen is
                // finished.
                if ( ScreenAccountCreate.this.isWizardChild () )
                {
                    ScreenAccountCreate.this.finishWizard ();
                }
                else
                {
                    ScreenAccountCreate.this.finish ();
                }
            }
        }.execute ( fn, ln, em, pw, String.valueOf ( Settings.isUserReceiveEmails () ) , String.valueOf ( Settings.isUserReceiveEmails_Brand () ));
    }
    
    @Override public void onResume ()
    {
        super.onResume ();
        // The band listener is registered only while the screen is resumed and removed in onPause.
        CentralListener.addBandEventListener ( this );
        if ( !isWizardChild () ) setTitle ( getString ( R.string.settings_account ) );
        updateAll ();
    }
    
    @Override public void onPause ()
    {
        super.onPause ();
        CentralListener.removeBandEventListener ( this );
    }
    
    @Override public void onClick ( final View view )
    {
        String[] urls = null;
        // Both the sign-in button and a button with the button_next id submit through tryLogin;
        // neither sets urls, so nothing else runs.
        if ( view.getId () == R.id.buttonSignIn || view.getId () == R.id.button_next )
        {
            tryLogin ();
        }
        else if ( view.getId () == R.id.textViewTermsOfService )
        {
            // Terms opens the single EULA URL, and privacy opens Config's list. The URLs are then
            // shown the same way as in the wizard's policy screen.
            urls = new String[] { getResources ().getString ( R.string.url_eula ) };
        }
        else if ( view.getId () == R.id.textViewPrivacyPolicy )
        {
            urls = Config.getUrlsPrivacyPolicy ();
        }
        if ( urls != null )
        {
            if ( isWizardChild () )
            {
                final Intent intent = new Intent ( getLatchedActivity (), ActivityWebview.class );
                intent.putExtra ( "urls", urls );
                startActivity ( intent );
            }
            else
            {
                final Bundle args = new Bundle ();
                args.putStringArray ( "urls", urls );
                showScreen ( new ScreenWebview (), args );
            }
        }
    }
    
    @Override public void bandEvent ( final ABBandEvent event )
    {
    }
    
    @Override public void beforeTextChanged ( final CharSequence s, final int start, final int count, final int after )
    {
    }
    
    @Override public void onTextChanged ( final CharSequence s, final int start, final int before, final int count )
    {
        // onTextChanged and afterTextChanged both call updateAll, so one edit validates twice.
        updateAll ();
    }
    
    @Override public void afterTextChanged ( final Editable s )
    {
        updateAll ();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Traced by box: receive-email saves its value and, because the second test fails, runs
        // updateAll. Brand saves its value with no revalidation. The terms box only runs
        // updateAll.
        if ( buttonView.getId() == R.id.checkboxReceiveEmail ) Settings.setUserReceiveEmails(isChecked) ;
        if ( buttonView.getId() == R.id.checkboxReceiveEmail_Brand  ) Settings.setUserReceiveEmails_Brand(isChecked) ;
        else updateAll ();
    }
}
