/*
 * Shows a chat sign-in screen whose controls follow the chat network adapter's state. onCreate
 * applies the theme, wires both buttons to onClick and fetches the shared adapter. Every action in
 * onClick that reaches the adapter ends in showUser, which asks the adapter whether it is
 * authenticated and shows either the name field with Sign in, or Sign out with the connected
 * message.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braunster.androidchatsdk.firebaseplugin.firebase.BChatcatNetworkAdapter;
import com.braunster.chatsdk.network.BNetworkManager;

/**
 * Entry to the messenger: signs a name in and out through the chat network adapter that the
 * application set up at start, and says who is signed in.
 */
public class ScreenMessengerLogin extends Activity implements View.OnClickListener
{
    private TextView status;
    private EditText name;
    private View signIn;
    private View signOut;
    private BChatcatNetworkAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate and setContentView, so whatever theme it sets is already in
        // place when the layout is inflated.
        Settings.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_messenger_login);
        status = (TextView) findViewById(R.id.messenger_status);
        name = (EditText) findViewById(R.id.messenger_name);
        signIn = findViewById(R.id.messenger_sign_in);
        signOut = findViewById(R.id.messenger_sign_out);
        signIn.setOnClickListener(this);
        signOut.setOnClickListener(this);
        // Must be fetched before showUser below, which reads the adapter on its first call.
        adapter = BNetworkManager.sharedManager().getNetworkAdapter();
        showUser();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.messenger_sign_in)
        {
            // Trimming means a name of only spaces counts as empty, so it is refused with a
            // message and login is never called.
            String user = name.getText().toString().trim();
            if (user.isEmpty())
            {
                status.setText(R.string.messenger_name_required);
                return;
            }
            adapter.login(user);
            // The screen shows whatever the adapter reports as soon as login returns.
            showUser();
        }
        else if (v.getId() == R.id.messenger_sign_out)
        {
            adapter.logout();
            showUser();
        }
    }

    /** The signed-in user and Sign out, or the name field and Sign in. */
    private void showUser()
    {
        // The adapter is the only source of truth here; no sign-in state is kept in the activity.
        boolean signedIn = adapter.isAuthenticated();
        name.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signOut.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // Signed out, the status is cleared, which also removes an earlier "name required"
        // message.
        status.setText(signedIn ? getString(R.string.messenger_connected, adapter.getCurrentUserName()) : "");
    }
}
