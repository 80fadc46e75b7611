/*
 * Manages a logged-in account from the settings. The screen shows the stored name and email,
 * refreshed on each resume. It links to screens that change the name, email and password. Logout
 * asks for confirmation, then runs a LOGOUT task. On success it clears the stored credentials and
 * replaces this screen with the account chooser. The email preferences link shows a loading dialog
 * and fetches a URL on a background thread. It then either opens that URL in a web view screen or,
 * after dismissing the dialog, shows an error popup on the UI thread.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.actrack.ActrackClient;
import com.valvator.applications.chronometer.MXServiceTask.Op;
import com.valvator.applications.chronometer.Settings.AccountType;

import java.net.URL;

public class ScreenAccount extends ScreenBase implements OnClickListener
{
    private View root;
    
    @Override public View onCreateView ( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        // Kept in a field because updateAll looks up its text views on every resume.
        root = inflater.inflate ( R.layout.screen_account_update, container, false );
        root.findViewById ( R.id.textViewChangeName ).setOnClickListener ( this );
        root.findViewById ( R.id.textViewChangeEmail ).setOnClickListener ( this );
        root.findViewById ( R.id.textViewChangePassword ).setOnClickListener ( this );
        root.findViewById ( R.id.textViewLogOut ).setOnClickListener ( this );
        root.findViewById ( R.id.textViewEmailPreferences ).setOnClickListener ( this );
        return root; 
    }
    
    @Override public void onResume ()
    {
        super.onResume ();
        // Refreshing on each resume lets edits made on the change screens show when the user comes
        // back.
        updateAll ();
        setTitle ( getString ( R.string.settings_account ) );
    }
    
    private void updateAll ()
    {
        TextView tv = ( TextView ) root.findViewById ( R.id.textViewUserName );
        // First and last names are joined by one space, so two empty names show a single space.
        tv.setText ( Settings.getUserNameFirst () + " " + Settings.getUserNameLast () );
        tv = ( TextView ) root.findViewById ( R.id.textViewEmail );
        tv.setText ( Settings.getUserEmail () );
    }
    
    @Override public void onClick ( final View view )
    {
        if ( view.getId () == R.id.textViewChangeEmail ) showScreen ( new ScreenChangeEmail () );
        else if ( view.getId () == R.id.textViewChangeName ) showScreen ( new ScreenChangeName () );
        else if ( view.getId () == R.id.textViewChangePassword ) showScreen ( new ScreenChangePassword () );
        else if ( view.getId () == R.id.textViewLogOut ) newDialogBuilder ()
                .setTitle ( R.string.popup_title_confirm_logout )
                .setMessage ( R.string.popup_message_confirm_logout )
                .setNegativeButton ( R.string.general_button_cancel, null )
                .setPositiveButton ( R.string.button_logout, new DialogInterface.OnClickListener ()
                {
                    @Override public void onClick ( final DialogInterface dialog, final int which )
                    {
                        new MXServiceTask ( ScreenAccount.this, Op.LOGOUT )
                        {
                            @Override public void onSuccess ()
                            {
                                // Email and password are set to empty strings and the type to NONE
                                // only after the server call succeeds. The screen is then swapped
                                // to the chooser.
                                Settings.setUserEmail ( "" );
                                Settings.setUserPassword ( "" );
                                Settings.setUserAccountType ( AccountType.NONE );
                                ScreenAccount.this.swapScreen ( new ScreenAccountChoose () );
                            }
                        }.execute ();
                    }
                } ).show ();
        else if ( view.getId () == R.id.textViewEmailPreferences )
        {
            // Without a network only an OK popup is shown and no thread is started.
            if ( Util.isNetworkAvailable ( getLatchedActivity () ) )
            {
                final AlertDialog.Builder dialog = newDialogBuilder ();
                dialog.setMessage ( R.string.webpage_loading );
                dialog.setCancelable ( false );
                // Kept in a field so the background runnable can dismiss it. It is assigned before
                // the thread starts, so the runnable never sees it unset.
                fetchingEmailUrlDialog = dialog.show ();
                // The fetch uses the network, so it runs on a new thread rather than the UI
                // thread.
                new Thread ( emailPrefsRunnable ).start ();
            }
            else
            {
                newDialogBuilder ().setMessage ( R.string.webview_no_data_connection_message ).setPositiveButton ( R.string.general_ok, null ).show ();
            }
        }
    }
    
    /**
     * A forced logout sends the user to the account chooser, the same place a confirmed logout
     * ends.
     */
    @Override public void onForceLogout ()
    {
        swapScreen ( new ScreenAccountChoose () );
    }
    
    /**
     * Holds the loading dialog of the current email preferences fetch; the runnable dismisses it
     * on both the success and the error path.
     */
    AlertDialog fetchingEmailUrlDialog;

    private Runnable emailPrefsRunnable = new Runnable ()
    {
        @Override public void run ()
        {
            try
            {
                // Builds the client from the stored email, password and names, so it uses whatever
                // credentials Settings holds at this moment.
                final ActrackClient actrackClient = MXServiceTask.getActrackClient ( getLatchedActivity (), Settings.getUserEmail (), Settings.getUserPassword (), Settings
                        .getUserNameFirst (), Settings.getUserNameLast () );
                URL emailPrefsUrl = actrackClient.fetchEmailPrefsURL ();
                Log.d ( "BKC DEBUG", "emailPrefsUrl=" + emailPrefsUrl );
                // A null URL skips this block and reaches the same error popup as an exception.
                if ( emailPrefsUrl != null )
                {
                    final Bundle args = new Bundle ();
                    args.putStringArray ( "urls", new String[] { emailPrefsUrl.toString () } );
                    showScreen ( new ScreenWebview (), args );
                    fetchingEmailUrlDialog.dismiss ();
                    return;
                }
            }
            catch ( Exception e )
            {
                Log.wtf ( "BKC DEBUG", "Got exception:" + e, e );
                e.printStackTrace ();
            }
            // Error path: the popup is posted to the UI thread only if an activity is still
            // latched; otherwise the dialog is dismissed and no message appears.
            fetchingEmailUrlDialog.dismiss ();
            Activity activity = getLatchedActivity ();
            if ( activity != null )
            {
                activity.runOnUiThread ( new Runnable ()
                {
                    @Override public void run ()
                    {
                        newDialogBuilder ().setMessage ( R.string.account_summary_popup_error ).setPositiveButton ( R.string.general_ok, null ).show ();
                    }
                } );

            }
        }
    };

}
