/*
 * Runs the last wizard step, where the user must accept the terms and may choose to share data.
 * The two checkboxes are read only when the wizard's next button is pressed. Accepting the terms
 * finishes the wizard. If sharing is also checked, an anonymous account request is started first.
 * The terms and privacy links open a web view. Inside the wizard this is a separate activity;
 * otherwise it is a screen pushed onto this flow.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.valvator.applications.chronometer.MXServiceTask.Op;
import com.valvator.applications.chronometer.Settings.AccountType;

public class ScreenAcceptPolicy extends ScreenWizardBase implements OnCheckedChangeListener, OnClickListener
{
    /**
     * Set in onCreateView, so onWizardNext must run only after the view exists.
     */
    private CompoundButton checkBoxAcceptTerms;
    private CompoundButton checkBoxShareData;
    
    @Override public View onCreateView ( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        final View root = inflater.inflate ( R.layout.screen_annonymous_accept, container, false );
        checkBoxAcceptTerms = ( CompoundButton ) root.findViewById ( R.id.checkBoxAcceptTerms );
        checkBoxAcceptTerms.setOnCheckedChangeListener ( this );
        checkBoxShareData = ( CompoundButton ) root.findViewById ( R.id.checkBoxShareData );
        checkBoxShareData.setOnCheckedChangeListener ( this );
        root.findViewById ( R.id.textViewPrivacyPolicy ).setOnClickListener ( this );
        root.findViewById ( R.id.textViewTermsOfService ).setOnClickListener ( this );
        return root;
    }
    
    @Override public void onWizardNext ()
    {
        // Without accepted terms the user gets a toast and stays on this step.
        if ( !checkBoxAcceptTerms.isChecked () )
        {
            Toast.makeText ( getLatchedActivity (), R.string.toast_accept_terms, Toast.LENGTH_LONG ).show ();
        }
        else
        {
            if ( checkBoxShareData.isChecked () )
            {
                // The request starts only when sharing is checked. The account type becomes
                // ANONYMOUS only if the request succeeds, and this can happen after the wizard has
                // already finished.
                new MXServiceTask ( this, Op.CREATE_ANONYMOUS_ACCOUNT )
                {
                    @Override public void onSuccess ()
                    {
                        Settings.setUserAccountType ( AccountType.ANONYMOUS );
                    }
                }.execute ();
                // Called right after execute, so the wizard does not wait for the account request
                // to finish.
                finishWizard ();
            }
            else
            {
                finishWizard ();
            }
        }
    }
    
    @Override public void setupWizardNextButton ( final Button next )
    {
        next.setText ( R.string.general_button_done );
    }
    
    @Override public void onCheckedChanged ( final CompoundButton buttonView, final boolean isChecked )
    {
        // Any checkbox toggle refreshes the bottom area, so it reflects the current checked state.
        updateBottom ();
    }
    
    /**
     * Terms gives a single EULA URL; privacy gives the list from Config. Inside the wizard the
     * URLs go to ActivityWebview as an intent extra; otherwise they go to ScreenWebview under the
     * same "urls" key in the arguments. A click on any other view does nothing.
     */
    @Override public void onClick ( final View view )
    {
        String[] urls = null;
        if ( view.getId () == R.id.textViewTermsOfService ) urls = new String[] { getResources ().getString ( R.string.url_eula ) };
        else if ( view.getId () == R.id.textViewPrivacyPolicy ) urls = Config.getUrlsPrivacyPolicy ();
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
}
