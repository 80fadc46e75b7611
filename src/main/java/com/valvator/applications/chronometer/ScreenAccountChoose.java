/*
 * Lets the user choose between creating an account and signing in to an existing one. The same
 * screen serves the setup wizard and the settings. On resume, a user whose account type is NORMAL
 * is swapped straight to the account screen. Skip or create records the choice in a static flag
 * before moving on. Inside the wizard, create leads to the profile screen; in the settings it
 * leads to the create form.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class ScreenAccountChoose extends ScreenWizardBase implements OnClickListener
{
    public final static boolean ACCOUNT_ENABLED = true;
    
    /**
     * Static, so the last choice outlives this screen instance. Skip sets it to true, create sets
     * it to false, and sign-in leaves it unchanged.
     */
    static boolean skipAccount = true;
    
    @Override public View onCreateView ( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        final View root = inflater.inflate ( R.layout.screen_account_choose, container, false );
        root.findViewById ( R.id.buttonCreateAccount ).setOnClickListener ( this );
        root.findViewById ( R.id.buttonExistingAccount ).setOnClickListener ( this );
        final ImageView watchImage = ( ImageView ) root.findViewById ( R.id.settings_watch_model_image );
        Util.setWatchImage ( getLatchedActivity (), watchImage );
        return root;
    }
    
    @Override public void onResume ()
    {
        super.onResume ();
        // The title is set only outside the wizard.
        if ( !isWizardChild () ) setTitle ( getString ( R.string.settings_account ) );
        // Only NORMAL redirects; every other account type stays on this chooser.
        switch ( Settings.getUserAccountType () )
        {
        case NORMAL:
            swapScreen ( new ScreenAccount () );
            break;
        default:
            break;
        }
    }
    
    @Override public void setupWizardNextButton ( final Button next )
    {
        next.setText ( R.string.intro_button_skip );
    }
    
    @Override public void onWizardNext ()
    {
        // The wizard's next button acts as skip, marking the account as skipped and continuing to
        // the profile screen.
        skipAccount = true;
        showScreen ( new ScreenProfile () );
    }
    
    @Override public void onClick ( final View view )
    {
        if ( view.getId () == R.id.buttonCreateAccount )
        {
            skipAccount = false;
            // Inside the wizard, account creation starts at the profile screen; in the settings it
            // opens the create form directly.
            if ( isWizardChild () ) showScreen ( new ScreenProfile () );
            else showScreen ( new ScreenAccountCreate () );
        }
        else if ( view.getId () == R.id.buttonExistingAccount )
        {
            showScreen ( new ScreenAccountLogin () );
        }
    }
}
