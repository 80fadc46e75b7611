/*
 * Shows the about screen inside the settings flow. The view is inflated once, with a label filled
 * from two version sources, and the screen title is set to the about string on each resume.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

public class ScreenAbout extends ScreenBase implements OnClickListener
{
    private View root;
    
    @Override public View onCreateView ( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        root = inflater.inflate ( R.layout.screen_about, container, false );
        final TextView tv = ( TextView ) root.findViewById ( R.id.version_text );
        // The label has two lines, the app version and then the library version, separated by a
        // newline.
        tv.setText ( "App version: " + Version.getVersionString () + "\nLib version: " + com.telnonex.activeband.Version.getVersionString () );
        return root; 
    }
    
    @Override public void onResume ()
    {
        super.onResume ();
        updateAll ();
        setTitle ( getString ( R.string.settings_about ) );
    }
    
    @Override public void onPause ()
    {
        super.onPause ();
    }
    
    private void updateAll ()
    {

    }
    
    private final Runnable updateAllRunnable = new Runnable ()
    {
        @Override public void run ()
        {
            updateAll ();
        }
    };
    
    @Override public void onClick ( final View view )
    {

    }
}
