package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braunster.chatsdk.network.BNetworkManager;

/**
 * Entry to the messenger: signing in goes through the chat network that the application set up
 * at start, and the screen says whether that network is there.
 */
public class ScreenMessengerLogin extends Activity implements View.OnClickListener
{
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Settings.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_messenger_login);
        status = (TextView) findViewById(R.id.messenger_status);
        findViewById(R.id.messenger_sign_in).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.messenger_sign_in)
        {
            BNetworkManager manager = BNetworkManager.sharedManager();
            status.setText(manager != null ? R.string.messenger_connected : R.string.messenger_unavailable);
        }
    }
}
