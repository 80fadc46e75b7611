/*
 * Shows a feedback form, pre-fills name and email from Settings, and posts the entries to the
 * feedback URL on a background thread. The topic comes from a list dialog that puts a localized
 * label in the topic field and keeps a matching unlocalized value for the server. Tapping Send
 * hides the keyboard and checks that all four fields are filled. It then runs SendingTask, which
 * adds device and paired-watch details to the form-encoded body and turns the HTTP status into a
 * success or error dialog. onCreateView must run before any click, because it assigns the fields
 * that the task reads on its worker thread.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

public class ScreenSendFeedback extends ScreenBase implements View.OnFocusChangeListener, View.OnClickListener
{
    String TAG = "ScreenSendFeedback";

    View root;
    /**
     * Window token of the EditText that last gained focus, set by onFocusChange and used by
     * onClick to hide the soft keyboard; stays null until a field gains focus.
     */
    IBinder token;

    EditText name;
    EditText email;
    EditText message;
    EditText topic;
    /**
     * The value actually sent as the topic; only showTopics assigns it, at the same time as the
     * visible topic text.
     */
    private String topicUnlocalized;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
    {
        // root must be assigned before findEditText runs, because that helper searches inside
        // root.
        root = aInflater.inflate(R.layout.screen_send_feedback, aContainer, false);

        name = findEditText(R.id.editTextName);
        // trim drops the joining space when one name part is empty, e.g. "" + " " + "Smith"
        // becomes "Smith".
        name.setText((Settings.getUserNameFirst() + " " + Settings.getUserNameLast()).trim());

        topic = findEditText(R.id.editTextTopic);
        topic.setOnClickListener(this);

        email = findEditText(R.id.editTextEmail);
        // Only a NORMAL account's email is offered, and any value without "@" is then cleared, so
        // the field starts empty rather than holding something that is not an address.
        String userEmail = (Settings.getUserAccountType() == Settings.AccountType.NORMAL) ? Settings.getUserEmail() : "";
        if (!userEmail.contains("@"))
            userEmail = "";
        email.setText(userEmail);

        message = findEditText(R.id.editTextMessage);
        // Both buttons and the topic field route to this fragment's onClick, which tells them
        // apart by view id.
        root.findViewById(R.id.buttonSendFeedback).setOnClickListener(this);
        root.findViewById(R.id.buttonTopics).setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(getString(R.string.settings_send_feedback));
    }

    /**
     * Result is the HTTP status code, or 500 for any exception; onPreExecute and onPostExecute run
     * on the UI thread around doInBackground, which runs on a worker thread.
     */
    private class SendingTask extends AsyncTask<Void, Integer, Integer>
    {
        AlertDialog spinner;

        @Override
        protected Integer doInBackground(Void... params)
        {
            int result;
            try
            {
                final URL url = new URL(Config.getUrlFeedback());
                final HttpURLConnection request = (HttpURLConnection)url.openConnection();
                request.setRequestMethod("POST");
                // 30000 ms, i.e. 30 seconds, bounds only the connect phase; no read timeout is set
                // here.
                request.setConnectTimeout(30000);
                request.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                request.addRequestProperty("Connection", "close");

                // ---------------------------------- add hardware information
                final String hardware = Build.MODEL + "." + Build.PRODUCT + "." + Build.MANUFACTURER;
                Log.d(TAG, "hardware=" + hardware);
                // charset, timezone, OS version and band firmware travel as HTTP headers, separate
                // from the form body.
                request.addRequestProperty("charset", "UTF-8");
                request.addRequestProperty("timezone", TimeZone.getDefault().getDisplayName());
                request.addRequestProperty("osversion", Build.VERSION.RELEASE);

                String fwver = "none";

                // Only the first wireless device in the priority-sorted list supplies
                // band_firmware; with none, the header stays "none".
                ABDevice[] devices = ABDatabase.database().deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                for (ABDevice d1 : devices)
                {
                    if (d1 instanceof ABWirelessDevice)
                    {
                        ABWirelessDevice wd = (ABWirelessDevice)d1;
                        fwver = wd.firmwareVersion();
                        break;
                    }
                }
                request.addRequestProperty("band_firmware", fwver);

                // --------------------------------------- add version information
                StringBuilder versionString = new StringBuilder();
                // The version block starts and ends with a newline so it sits on its own lines
                // between the app name and the system details in the application field.
                versionString.append("\n");
                versionString.append("Version: ");
                versionString.append("5.0.1");
                versionString.append("\nSource Revision: ");
                versionString.append("119083");
                versionString.append("\n");

                // -------------------------------------- add additional system information
                StringBuilder moreStuff = new StringBuilder();
                moreStuff.append("Account: ").append(Settings.getUserEmail());
                moreStuff.append("\nhost device: ");
                moreStuff.append(hardware);

                moreStuff.append("\ntheme: ");
                moreStuff.append(Settings.getTheme());

                // Counts wireless devices only; the pre-increment below numbers them from 1, so
                // the first is "watch 1".
                int watchCount = 0;

                for (ABDevice d : devices)
                {
                    if (d instanceof ABWirelessDevice)
                    {
                        final ABWirelessDevice wd = (ABWirelessDevice)d;
                        int brandId = wd.brandId();
                        int modelId = wd.modelId();
                        String model = null;
                        // A lookup happens only when both IDs are non-negative; otherwise, or when
                        // the lookup returns null, the label becomes e.g. "Unknown (-1, 3)".
                        if (brandId >= 0 && modelId >= 0)
                        {
                            model = ModelLookup.modelNumberForBrandAndModel(getLatchedActivity(), brandId, modelId);
                        }
                        if (model == null)
                        {
                            model = String.format("Unknown (%d, %d)", brandId, modelId);
                        }
                        moreStuff.append("\nwatch ");
                        moreStuff.append(++watchCount);
                        moreStuff.append(": ");
                        moreStuff.append(model);
                        moreStuff.append(" firmware version=");
                        moreStuff.append(wd.firmwareVersion());
                        moreStuff.append(", pri=");
                        moreStuff.append(wd.userPriority());
                        moreStuff.append(", hwplat=");
                        moreStuff.append(wd.hardwareVersion());
                        moreStuff.append(", sn=");
                        moreStuff.append(wd.serialNumber());
                        moreStuff.append(", connected=");
                        moreStuff.append(wd.connected());
                        moreStuff.append(", recording=");
                        moreStuff.append(wd.recordingInProgress());
                        moreStuff.append(", needsFirmware=");
                        moreStuff.append(wd.needsMxu());
                        moreStuff.append(", lastSync=");
                        moreStuff.append(wd.lastSyncTime());
                        moreStuff.append(", needsSync=");
                        moreStuff.append(wd.needsSync());
                    }
                }
                // With no wireless device in the list, one placeholder line replaces the per-watch
                // lines.
                if (watchCount == 0)
                {
                    moreStuff.append("\nwatch: No watches paired");
                }
                moreStuff.append("\n");

                // ------------------------------------------------ send the feedback
                final String body = String.format(
                        "email=%s&realname=%s&topic=%s&message=%s&application=%s %s%s",
                        Utils.encode(email.getText().toString()),
                        Utils.encode(name.getText().toString()),
                        Utils.encode(topicUnlocalized),
                        Utils.encode(message.getText().toString()),
                        Utils.encode(getResources().getString(R.string.app_name_long)),
                        Utils.encode(versionString.toString()),
                        Utils.encode(moreStuff.toString())
                        );

                // Each value in the body was passed through Utils.encode, so '&' or '=' typed by
                // the user cannot split a field; the application field joins the app name, a
                // space, the version block and the system details.
                Log.d(TAG, "body=" + body);
                // getBytes() uses the platform default charset, while the charset header above
                // says UTF-8.
                request.getOutputStream().write(body.getBytes());

                // getResponseCode completes the exchange and blocks this worker thread until the
                // server answers or the connection fails.
                result = request.getResponseCode();
                final String responseMessage = request.getResponseMessage();
                Log.d(TAG, "server response " + responseMessage);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getClass().getSimpleName() + " " + e.getMessage());
                e.printStackTrace();
                // Every failure, from a bad URL to a network error, becomes 500, so onPostExecute
                // always shows the error dialog for it.
                result = 500;
            }
            return result;
        }

        @Override
        protected void onPreExecute()
        {
            // Kept in a field so onPostExecute can dismiss it; shown before the background work
            // starts.
            spinner = newDialogBuilder()
                    .setTitle(R.string.popup_title_sending)
                    .setView(View.inflate(getLatchedActivity(), R.layout.popup_spinner, null))
                    .show();
        }

        @Override
        protected void onPostExecute(Integer aResult)
        {
            spinner.dismiss();

            Log.i("ScreenSendFeedback", "Process " + aResult + " from server");

            // Only exactly 200 counts as success; 201 or 204, for example, fall to the error
            // dialog.
            switch (aResult)
            {
            case 200:
                // success
                newDialogBuilder()
                        .setTitle(R.string.popup_title_success)
                        .setMessage(R.string.popup_message_send_feedback_confirm)
                        .setNegativeButton(R.string.general_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The screen closes only after the user acknowledges success; on
                                // failure the form stays open with its entries kept.
                                finish();
                            }
                        }).show();
                break;

            default:
                // failure
                newDialogBuilder()
                        .setTitle(R.string.settings_send_feedback)
                        .setMessage(R.string.popup_message_server_connection_error)
                        .setNegativeButton(R.string.general_ok, null)
                        .show();
            }
        }
    }

    /**
     * Every field is looked up through this helper, so each one reports focus changes and can
     * supply the keyboard token.
     */
    private EditText findEditText(int aId)
    {
        final EditText et = (EditText)root.findViewById(aId);
        et.setOnFocusChangeListener(this);
        return et;
    }

    /**
     * Each check runs only if the previous ones passed; name, message and topic just need to be
     * non-empty, and the email must pass Utils.isValidEmail.
     */
    private boolean isFieldsValid()
    {
        boolean result = true;
        if (result)
            result = name.getText().length() > 0;
        if (result)
            result = Utils.isValidEmail(email.getText().toString());
        if (result)
            result = message.getText().length() > 0;
        if (result)
            result = topic.getText().length() > 0;
        return result;
    }

    @Override
    public void onFocusChange(View aV, boolean hasFocus)
    {
        // Only gaining focus updates the token; losing focus leaves the last token in place.
        if (aV instanceof EditText)
        {
            if (hasFocus)
            {
                final EditText et = (EditText)aV;
                token = et.getWindowToken();
            }
        }
    }

    @Override
    public void onClick(View aV)
    {
        if (aV.getId() == R.id.buttonSendFeedback)
        {
            // The keyboard is hidden before validation, so it does not cover the dialog that
            // follows.
            if (token != null)
            {
                InputMethodManager imm = (InputMethodManager)getLatchedActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(token, 0);
            }
            if (isFieldsValid())
            {
                // A new task is created for each send because an AsyncTask instance can be
                // executed only once.
                new SendingTask().execute();
            }
            else
            {
                newDialogBuilder()
                    .setTitle(R.string.popup_title_send_feedback)
                    .setMessage(R.string.popup_message_send_feedback_missing_fields)
                    .setNegativeButton(R.string.general_ok, null)
                    .show();
            }
        }
        else if (aV.getId() == R.id.buttonTopics || aV.getId() == R.id.editTextTopic)
        {
            // Both the topics button and a tap on the topic field open the same picker.
            showTopics();
        }
    }

    private void showTopics()
    {
        newDialogBuilder()
            .setTitle(R.string.popup_title_set_feedback_topic)
            .setItems(R.array.feedback_topics, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface aDialog, int aWhich)
                {
                    // Both arrays are read at the same index aWhich, so they must have the same
                    // length and order; picking the third label stores the third unlocalized
                    // value.
                    topicUnlocalized = getResources().getStringArray(R.array.feedback_topics_unlocalized)[aWhich];
                    topic.setText(getResources().getStringArray(R.array.feedback_topics)[aWhich]);
                    aDialog.dismiss();
                }
            })
            .show();
    }
}
