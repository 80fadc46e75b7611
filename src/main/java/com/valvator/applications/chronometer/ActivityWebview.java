/*
 * Hosts ScreenWebview in an activity of its own. It copies the intent's "urls" array into the
 * screen's arguments and places the screen in fragment_middle of the shared container.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.View;

/**
 * Shows web pages (ScreenWebview) outside Main, e.g. from the setup wizard. The intent extra
 * "urls" (String[]) is handed to the screen as its "urls" argument.
 */
public class ActivityWebview extends ActivityBase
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
            Bundle args = new Bundle();
            // Fragment arguments are kept with the fragment, so a screen the fragment manager
            // restores still has its urls.
            args.putStringArray("urls", getIntent().getStringArrayExtra("urls"));
            ScreenWebview screen = new ScreenWebview();
            screen.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_middle, screen)
                    .commit();
        }
    }
}
