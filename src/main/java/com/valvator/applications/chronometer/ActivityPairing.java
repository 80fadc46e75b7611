/*
 * Shows the pairing screen in an activity of its own. It sets the theme, inflates the shared
 * fragment container, hides the connect prompt, and adds ScreenPairing only on a fresh start.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.View;

/**
 * Hosts the first-run pairing screen (ScreenPairing) on its own, outside Main. When pairing is
 * done the screen moves the app on to the right activity and closes this one.
 */
public class ActivityPairing extends ActivityBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run before super.onCreate so the theme is in place before any views are inflated.
        Settings.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);
        // The shared container layout carries the press-button-to-connect popup, which is hidden
        // here.
        findViewById(R.id.popup_press_button_to_connect_container).setVisibility(View.GONE);

        // After a recreate the fragment manager brings the screen back by itself.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_root, new ScreenPairing())
                    .commit();
        }
    }
}
