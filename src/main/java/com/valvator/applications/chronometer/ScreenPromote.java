/*
 * Shows a promotional screen that can be a wizard step or a settings page. Its button opens a
 * dialog asking for an email address; confirming sends that address as an HTTP GET through a
 * single Volley queue shared by every instance, and a response opens a thank-you dialog. Request
 * failures and response-handling exceptions are ignored, so in those cases the user sees nothing
 * further. onWizardNext and onWizardBack switch a radio group between activity and sleep choices,
 * and after the sleep step go on to the policy or account-creation screen, depending on
 * ScreenAccountChoose.skipAccount.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABUserConfig;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScreenPromote extends ScreenWizardBase implements ABBandEventListener, View.OnClickListener {



    private static final int STEPS_GOAL_MAX = 20000;
    private static final int STEPS_GOAL_INCREMENT = 500;
    /**
     * Sleep goals are in seconds: the maximum is 12 hours and values step in 30-minute units.
     */
    private static final int SLEEP_GOAL_MAX = 60 * 60 * 12;
    private static final int SLEEP_GOAL_INCREMENT = 60 * 30;
    private static RequestQueue requestQueue; // one Volley queue, shared by all password requests

    private View root;
    private ViewGroup containerActivity;
    private Dial stepsRing;
    private TextView stepsText;
    private ViewGroup containerSleep;
    private Dial sleepRing;
    private TextView sleepText;
    private RadioGroup radioGroup;
    private boolean settingSleepGoal;
    private ABGoal goalRec;
    private ABUserConfig userRec;
    private String m_Text = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_promote, container, false);
        root.findViewById(R.id.button_account).setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isWizardChild())
            setTitle(getString(R.string.settings_promote));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void updateAll() {
    }


    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.button_account) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Please enter your email address to receive informations to activate your free GYM account");
            final EditText email = new EditText(getActivity());

            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            email.setHint("Email...");
            builder.setView(email);

            // Set up the buttons
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String txtUsername = email.getText().toString();
                    requestNewPassword(txtUsername);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.setTitle("Info");
            builder.create();
            builder.show();




        }

    }

    public void requestNewPassword(String username) {
        Log.d("ReqNewPass",username);

        // Created lazily on first use from the application context, so the shared queue does not
        // hold on to an activity.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
        RequestQueue queue = requestQueue;
        // Uri.encode escapes the typed address so characters such as '@' or '+' survive in the
        // query string.
        String url ="http://www.webservice.example/webservice/gym.php?email="+Uri.encode(username);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            // Any non-empty reply opens the confirmation dialog once the parser
                            // accepts it as input.
                            respondNewPassword(response);
                        } catch (XmlPullParserException|IOException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Add the request to the RequestQueue.

        queue.add(stringRequest);


    }

    public void respondNewPassword(String xmldata) throws XmlPullParserException,IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmldata));
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage("En email with your voucher has ben sent.");
        alert.setTitle("Thank you!");
        alert.setPositiveButton("Ok", null);
        alert.show();
    }


    private void install_app() {

        // Opens the store app by its market scheme; if no activity handles that, the catch retries
        // with a web address in a browser.
        Uri uri = Uri.parse("market://details?id=digifit.android.virtuagym.pro.swissconnect");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            uri = Uri.parse("http://play.google.com/store/apps/details?id=digifit.android.virtuagym.pro.swissconnect");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

    }





    /**
     * Turns a slider fraction into a goal rounded to the nearest increment. With progress 0.51,
     * max 20000 and increment 500: 10200 + 250 = 10450, minus 10450 % 500 (450) gives 10000. A
     * result of 0 becomes the maximum, so progress 0.01 gives 450, then 0, then 20000.
     */
    private int interpretProgress(float progress, int maxGoal, int increment) {
        int x = (int)(maxGoal * progress + increment / 2);
        x -= x % increment;
        if (x == 0)
            x = maxGoal;
        return x;
    }

    @Override
    public void bandEvent(ABBandEvent bandEvent) {
    }

    @Override
    public void onWizardNext() {
        // On the sleep step, Next leaves the screen; on the activity step it only switches the
        // selection to sleep.
        if (settingSleepGoal) { // next wizard step?
            if (ScreenAccountChoose.skipAccount) {
                showScreen(new ScreenAcceptPolicy());
            }
            else {
                showScreen(new ScreenAccountCreate());
            }
        }
        else {
            radioGroup.check(R.id.button_sleep);
        }
    }

    @Override
    public boolean onWizardBack() {
        // Returning true consumes Back while on the sleep step and moves to activity; false lets
        // the wizard go back a screen.
        if (settingSleepGoal) {
            radioGroup.check(R.id.button_activity);
            return true;
        }
        else {
            return false;
        }
    }
}
