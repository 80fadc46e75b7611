/*
 * Hosts ScreenConnectHelp in an activity of its own, built the same way as the pairing activities.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.View;

/**
 * Hosts the connection help (ScreenConnectHelp) for the pairing screens; its Back button closes
 * this activity.
 */
public class ActivityPairingHelp extends ActivityBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Settings.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);
        findViewById(R.id.popup_press_button_to_connect_container).setVisibility(View.GONE);

        if (savedInstanceState == null)
        {
            // The screen goes into fragment_middle here, while the pairing screens go into
            // fragment_root.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_middle, new ScreenConnectHelp())
                    .commit();
        }
    }
}
