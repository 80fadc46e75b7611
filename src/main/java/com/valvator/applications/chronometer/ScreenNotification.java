/*
 * Lets the user switch band notifications on or off per source (a main toggle plus SMS, email and
 * messenger boxes) and pick an interval of 1 to 60 minutes. Every choice is saved to shared
 * preferences, and all wireless devices are kept sync-enabled. onCreateView restores the box
 * states keyed by serial and builds the interval slider; onCheckedChanged then saves each toggle
 * and shows or hides the interval panel. Turning email on opens a credentials dialog whose save
 * runs CheckNetworkTask, which on success chains checkEmailLogin, CheckEmailTask and
 * StopIdleThreadTask; any failure or cancel unchecks the email box and clears its flag. Band
 * events are listened to from onResume to onPause, and a disconnect closes the screen.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABHand;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.support.SystemAccess;
import com.telnonex.synchromesh.SyncHelper;
import com.sun.mail.imap.IMAPStore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.mail.Session;

/**
 * A fragment screen that is its own listener for band events, the account button and all four
 * checkboxes, so each handler branches on the view id or the event type.
 */
public class ScreenNotification extends ScreenBase
        implements ABBandEventListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    static String password;
    static String username;
    private ViewGroup imageContainer;
    private Exception mex;
    private Exception mex2;
    /**
     * The host chosen in showProviderPicker and copied into the smtp field. It is reset to empty
     * each time the email box is checked.
     */
    private String smtp_provider;

    Context context = getActivity();
    int progressChanged;
    private CheckBox enable_notif_sms;
    private CheckBox enable_notif_email;
    private CheckBox enable_notif_messenger;
    private CheckBox enable_notif;
    /**
     * The stored states read in onCreateView; setUpIntervalSlider uses them to decide whether the
     * interval panel starts out shown.
     */
    private Boolean checkBoxValue_messenger;
    private Boolean checkBoxValue_sms;
    private Boolean checkBoxValue_email;
    private Boolean checkBoxValue;
    /**
     * The suffix for per-device preference keys. The main toggle is stored under the serial alone,
     * and the other boxes under "sms", "email" or "messenger" followed by the serial.
     */
    private String serial;
    /**
     * The inflated layout. Every handler and task looks its views up from it, so none of them may
     * run before onCreateView.
     */
    private View root;
    /**
     * The email credentials dialog, kept so that a disconnect event can dismiss it.
     */
    private AlertDialog alertbox;
    /**
     * Looked up once from the "serial" argument, in onCreateView or onStart, whichever runs first
     * while it is still null.
     */
    private ABWirelessDevice device;
    /**
     * Created together with the credentials dialog and written by showProviderPicker, so it shows
     * which provider is chosen.
     */
    private TextView provider_label;
    /**
     * Holds the IMAP host text that is saved under "smtp_pref" when the user presses save in the
     * credentials dialog.
     */
    private EditText smtp;
    private SharedPreferences prefs;
    private boolean inAlignMode;
    private final Runnable updateAllRunnable = (
            new Runnable()
            {
                public void run()
                {
                    updateAll();
                }
            }
    );

    /**
     * Checks network access with a HEAD request before the email login is tried. Only an exception
     * counts as failure; any HTTP status code passes.
     */
    private class CheckNetworkTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Shadows the outer field. It is set on the worker thread and read in onPostExecute, which
         * AsyncTask runs only after doInBackground returns.
         */
        private Exception mex;

        @Override
        protected Void doInBackground(Void... params)
        {
            Log.i("BKC DEBUG", "doInBackground");
            try {
                URL url = new URL("http://www.google.com");
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                // HEAD fetches only the headers, and the 3-second connect and read limits keep an
                // offline device from waiting long before it reaches the error path.
                http.setRequestMethod("HEAD");
                http.setConnectTimeout(3000);
                http.setReadTimeout(3000);
                // getResponseCode opens the connection. A timeout or an unreachable host throws
                // here and ends up in mex.
                int statusCode = http.getResponseCode();

                System.out.println("OUT_URL " + statusCode);
            }catch (Exception e){
                mex = e;
            }
            return null;

        }


        /**
         * Runs on the UI thread, so it may show dialogs and change views. It either rolls back the
         * email toggle or moves on to the login check.
         */
        protected void onPostExecute(Void result)
        {
            Log.i("BKC DEBUG", "onPostExecute");
            if ( mex != null ) {
                Log.d("NETWORK NOT OK", "NETWORK NOT OK");

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Error");
                alert.setMessage("Your device seems not be connected to the network.");
                alert.setPositiveButton("Ok",null);
                alert.show();
                TextView text = (TextView) root.findViewById(R.id.not_interval);
                TextView text2 = (TextView) root.findViewById(R.id.not_battery);
                ImageView img = (ImageView) root.findViewById(R.id.imageView1);
                ImageView img2 = (ImageView) root.findViewById(R.id.imageView2);
                Button btn = (Button) root.findViewById(R.id.button_account);
                TextView t1 = (TextView) root.findViewById(R.id.ind_slider_start);
                TextView t2 = (TextView) root.findViewById(R.id.ind_slider_end);
                SeekBar sb = (SeekBar) root.findViewById(R.id.timeintervalslider);

                // Unchecking fires onCheckedChanged with isChecked false, so its email-off branch
                // also runs. The writes below store the same false values in the "enable_email"
                // file and under "email" plus serial.
                enable_notif_email.setChecked(false);
                SharedPreferences enable_email = getActivity().getSharedPreferences("enable_email", 0);
                SharedPreferences.Editor editor_email = enable_email.edit();
                editor_email.putString("enable_email", "false");
                editor_email.commit();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // Clearing this flag makes the next check of the box open the credentials dialog
                // again, because onCheckedChanged opens it only when this stored flag is false.
                editor.putBoolean("email" + serial, false);
                editor.commit();

                // The panel is hidden only when the main toggle is also off; the SMS and messenger
                // boxes are not consulted here.
                if (!enable_notif.isChecked())
                {
                    text.setVisibility(ImageView.GONE);
                    text2.setVisibility(ImageView.GONE);
                    img.setVisibility(ImageView.GONE);
                    img2.setVisibility(ImageView.GONE);
                    sb.setVisibility(ImageView.GONE);
                    btn.setVisibility(ImageView.GONE);
                    t1.setVisibility(ImageView.GONE);
                    t2.setVisibility(ImageView.GONE);

                    ABDatabase database = ABDatabase.database();

                    // Even on this off path every wireless device gets sync enabled; no path in
                    // this class passes false.
                    ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                    for (ABDevice dev : devices) {
                        if (dev instanceof ABWirelessDevice) {
                            ABWirelessDevice wd = (ABWirelessDevice) dev;
                            wd.setSyncEnabled(true);
                        }
                    }
                }
            }
            else{
                Log.d("NETWORK OK","NETWORK OK");
                // The network is reachable, so the IMAP login check starts next, from the UI
                // thread.
                checkEmailLogin();
            }

        }
    }


    /**
     * Checks the stored credentials by opening an IMAPS store and returns true only if the connect
     * succeeds. A wait dialog stays up for the whole check.
     */
    private class CheckEmailTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Built when the task is constructed, so the task must be created while the fragment is
         * attached to its activity.
         */
        private ProgressDialog dialog = new ProgressDialog(ScreenNotification.this.getActivity() );



        @Override
        protected Boolean doInBackground(String... args ) {

            Boolean c = false;
            // Reads the same "pref_mail_setup" file that the save button committed before the
            // network check, so it gets the values the user just entered.
            Context context = SystemAccess.getContext();
            SharedPreferences prefs = context.getSharedPreferences("pref_mail_setup", Context.MODE_PRIVATE);

            final String username = prefs.getString("email_pref", "");
            final String password = prefs.getString("password_pref", "");

            try {
                Properties props = new Properties();
                // IMAP over SSL on port 993 with a 10-second timeout. The host is whatever was
                // saved under "smtp_pref" from the smtp field.
                props.put("mail.store.protocol", "imaps");
                props.put("mail.imaps.ssl.enable", "true");
                props.put("mail.imaps.host", prefs.getString("smtp_pref", ""));
                props.put("mail.imaps.port", "993");
                props.put("mail.imaps.timeout", "10000");


                IMAPStore emailStore = (IMAPStore) Session.getInstance(props).getStore("imaps");

                // Every exception is handled the same way and yields false: a wrong password, an
                // unknown or empty host, or a timeout.
                emailStore.connect(username, password);
                System.out.println("success");
                // The store is closed at once; the connection exists only to prove that the login
                // works.
                emailStore.close();
                c = true;
            } catch (Exception ex) {
                System.out.println("AuthenticationFailedException - for authentication failures");
                ex.printStackTrace();
                c = false;
            }

            return c;


        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground starts, so the wait dialog
            // is visible for the whole check.
            this.dialog.setMessage(getActivity().getString(R.string.pop_up_wait));
            this.dialog.show();
        }


        @Override
        protected void onPostExecute(final Boolean success) {



            if(success)
            {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.ota_update_title_3);
                alert.setMessage(R.string.success_email);
                alert.setPositiveButton(R.string.general_ok, null);
                alert.show();

                // After a successful login, SyncHelper.idleThread is stopped on a pool thread
                // rather than on the UI thread.
                StopIdleThreadTask task = new StopIdleThreadTask();

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }


            }
            else
            {

                // The wait dialog is closed before the error alert appears, so the alert is the
                // only dialog left on screen.
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();

                }

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.popup_title_error);
                alert.setMessage(R.string.error_email);
                alert.setPositiveButton(R.string.general_ok, null);
                alert.show();

                TextView text = (TextView) root.findViewById(R.id.not_interval);
                TextView text2 = (TextView) root.findViewById(R.id.not_battery);
                ImageView img = (ImageView) root.findViewById(R.id.imageView1);
                ImageView img2 = (ImageView) root.findViewById(R.id.imageView2);
                Button btn = (Button) root.findViewById(R.id.button_account);
                TextView t1 = (TextView) root.findViewById(R.id.ind_slider_start);
                TextView t2 = (TextView) root.findViewById(R.id.ind_slider_end);
                SeekBar sb = (SeekBar) root.findViewById(R.id.timeintervalslider);

                // The same rollback as a failed network check: unchecking triggers
                // onCheckedChanged, and both stored email flags go back to false, so the next
                // check reopens the credentials dialog.
                enable_notif_email.setChecked(false);
                SharedPreferences enable_email = getActivity().getSharedPreferences("enable_email", 0);
                SharedPreferences.Editor editor_email = enable_email.edit();
                editor_email.putString("enable_email", "false");
                editor_email.commit();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("email" + serial, false);
                editor.commit();

            }
        }
    }

    /**
     * Kills SyncHelper.idleThread on a worker thread; the null check covers the case where no idle
     * thread exists.
     */
    private class StopIdleThreadTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            if(SyncHelper.idleThread != null) {
                SyncHelper.idleThread.kill();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }








    /**
     * Labels for the provider picker. The position of each entry must match the case number in
     * showProviderPicker that sets its host.
     */
    String[] providerNames = {
            "AOL",
            "Yahoo",
            "Google (Gmail)",
            "Outlook (Hotmail)"


    };

    private  ABHand selectedHand = ABHand.HOUR ;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }



    /**
     * Checks notification-listener access, starts NotificationService, inflates the layout,
     * attaches the listeners, restores the stored box states and sets up the slider, in that
     * order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        // The secure setting is one string that lists the enabled listener components. A substring
        // test for the package name shows whether this app's listener is among them.
        String enabledListeners = android.provider.Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(),
                "enabled_notification_listeners");

        String packageName = getActivity().getApplicationContext().getPackageName();

        // no listener enabled at all yields null
        if (enabledListeners == null || !enabledListeners.contains(packageName))
        {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setMessage("To receive notifications you must enable MMT-365 in your settings menu.");
            builder1.setCancelable(true);

            builder1.setPositiveButton(
                    "Settings",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // started from the application context, so it needs its own task
                            getActivity().getApplicationContext().startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    });
            builder1.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        }

        // Started each time the view is created, whether or not access was granted; the dialog
        // above does not wait for the user.
        ChronometerApplication.getApplication().startService(
                new Intent(ChronometerApplication.getApplication(), NotificationService.class));

        // attachToRoot is false because the fragment's container adds the returned view itself.
        root = inflater.inflate(R.layout.screen_notification, container, false);


        Button b = (Button) root.findViewById(R.id.button_account);
        b.setOnClickListener(this);

        enable_notif = (CheckBox) root.findViewById(R.id.enable_notif);
        enable_notif_sms = (CheckBox) root.findViewById(R.id.enable_notif_sms);
        enable_notif_email = (CheckBox) root.findViewById(R.id.enable_notif_email);
        enable_notif_messenger = (CheckBox) root.findViewById(R.id.enable_notif_messenger);

        // The listeners are attached before the stored states are restored below. Restoring a
        // state that differs from the layout's therefore fires onCheckedChanged; for the email box
        // the stored flag is already true by then, so no credentials dialog opens.
        enable_notif.setOnCheckedChangeListener(this);
        enable_notif_sms.setOnCheckedChangeListener(this);
        enable_notif_email.setOnCheckedChangeListener(this);
        enable_notif_messenger.setOnCheckedChangeListener(this);



        // The serial read here is a local used only for the device lookup; the preference keys
        // below use the serial field.
        Bundle b2 = getArguments();
        if ( device == null && b2 != null ) {
            String serial = b2.getString("serial");
            ABDatabase abdb = ABDatabase.database();
            device = (ABWirelessDevice) abdb.deviceForSerial(serial);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Missing keys default to false, so a device with nothing stored starts with every box
        // unchecked.
        checkBoxValue = sharedPref.getBoolean(serial, false);
        checkBoxValue_sms = sharedPref.getBoolean("sms" + serial, false);
        checkBoxValue_email = sharedPref.getBoolean("email" + serial, false);
        checkBoxValue_messenger = sharedPref.getBoolean("messenger" + serial, false);

        if (checkBoxValue) {
            enable_notif.setChecked(true);
        } else {
            enable_notif.setChecked(false);
        }
        if (checkBoxValue_sms) {
            enable_notif_sms.setChecked(true);
        } else {
            enable_notif_sms.setChecked(false);
        }

        if (checkBoxValue_email) {
            enable_notif_email.setChecked(true);
        } else {
            enable_notif_email.setChecked(false);
        }

        if (checkBoxValue_messenger) {
            enable_notif_messenger.setChecked(true);
        } else {
            enable_notif_messenger.setChecked(false);
        }
        SeekBar timeBar = (SeekBar) root.findViewById(R.id.timeintervalslider);
        // Runs after the boxes are restored because it reads the checkBoxValue fields to decide
        // whether the panel starts visible.
        setUpIntervalSlider();

        return root;
    }

    /**
     * Needs device to be set, which onCreateView or onStart does from the "serial" argument.
     */
    public void startCallNotification()
    {
        device.beginCallNotification();
    }

    /**
     * Maps the slider to an interval of 1 to 60 minutes and shows that interval with an estimated
     * battery-life reduction. It saves each change and shows or hides the panel from the restored
     * box states.
     */
    public void setUpIntervalSlider()
    {

        final TextView text = (TextView)  root.findViewById(R.id.not_interval);
        final TextView text2 = (TextView)  root.findViewById(R.id.not_battery);
        final ImageView img = (ImageView)  root.findViewById(R.id.imageView1);
        final ImageView img2 = (ImageView)  root.findViewById(R.id.imageView2);
        Button btn = (Button)  root.findViewById(R.id.button_account);
        final TextView t1 = (TextView)  root.findViewById(R.id.ind_slider_start);
        final TextView t2 = (TextView)  root.findViewById(R.id.ind_slider_end);
        final SeekBar sb = (SeekBar) root.findViewById(R.id.timeintervalslider);

        // A maximum of 59 gives positions 0 to 59, which are stored as 1 to 60 minutes by adding
        // 1.
        sb.setMax(59);
        SharedPreferences sp = getActivity().getSharedPreferences("your_prefs", Activity.MODE_PRIVATE);
        // The same key is read twice with different defaults. With nothing stored, the labels use
        // 1 while the slider position becomes -1 - 1 = -2, which SeekBar clamps to 0, so both show
        // one minute.
        final int myIntValue = sp.getInt("your_int_key", -1);
        final int  progressChanged = sp.getInt("your_int_key", 1);
        // The estimated reduction for an interval of n minutes is (1 - 0.7 / (1.5/n + 0.7)) * 100.
        // For n = 5 that is 1.5/5 + 0.7 = 1.0, giving 30%; n = 1 gives 68%, and n = 60 gives about
        // 3%.
        float battery  = (float) ((1-0.700/(1.50/progressChanged + 0.7))*100);

        text.setText("notifications interval: " + progressChanged + "min");
        text2.setText("battery life reduction: " + Math.round(battery) + "%");

        sb.setProgress(myIntValue - 1);
        sb.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // These belong to the listener only; onProgressChanged overwrites
                    // progressChanged before it reads it.
                    int progressChanged = sp.getInt("your_int_key", -1);
                    float battery = 0;
                    int myIntValue = sp.getInt("your_int_key", -1);
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                        // Position 0 becomes 1 minute and position 59 becomes 60.
                        progressChanged = progress + 1;

                        battery  = (float) ((1-0.700/(1.50/progressChanged + 0.7))*100);


                        text.setText("notifications interval: " + progressChanged + "min");
                        text2.setText("battery life reduction: " + Math.round(battery) + "%");

                        // Committing on every change keeps the stored interval equal to what the
                        // labels show; onClick and the next setup read it back from this key.
                        SharedPreferences sp = getActivity().getSharedPreferences("your_prefs", Activity.MODE_PRIVATE);

                        SharedPreferences.Editor myEdit = sp.edit();

                        myEdit.putInt("your_int_key",progressChanged);

                        myEdit.commit();

                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {


                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        // The panel stays visible if any of the four stored flags is on; otherwise it starts
        // hidden. Both branches enable sync on every wireless device.
        if (checkBoxValue || checkBoxValue_sms || checkBoxValue_email || checkBoxValue_messenger)
        {

            ABDatabase database = ABDatabase.database();      // get a database handle
            ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
            for (ABDevice dev : devices)
            {
                if( dev instanceof ABWirelessDevice )
                {
                    ABWirelessDevice wd = (ABWirelessDevice) dev;
                    wd.setSyncEnabled(true);            // set all wireless devices to synch enabled
                }
            }

        }
        else
        {
            text.setVisibility(ImageView.GONE);
            text2.setVisibility(ImageView.GONE);
            img.setVisibility(ImageView.GONE);
            img2.setVisibility(ImageView.GONE);
            sb.setVisibility(ImageView.GONE);
            btn.setVisibility(ImageView.GONE);
            t1.setVisibility(ImageView.GONE);
            t2.setVisibility(ImageView.GONE);


            ABDatabase database = ABDatabase.database();      // get a database handle
            ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
            for (ABDevice dev : devices)
            {
                if( dev instanceof ABWirelessDevice )
                {
                    ABWirelessDevice wd = (ABWirelessDevice) dev;
                    wd.setSyncEnabled(true);            // set all wireless devices to synch enabled
                }
            }
        }


    }



    /**
     * Sets the state before attaching the listener, so this initial setChecked does not fire it;
     * onCreateView wires its boxes in the opposite order.
     */
    private CompoundButton findCheckBox(View root, int itemId, CompoundButton.OnCheckedChangeListener listener, boolean value) {
        CompoundButton button = (CompoundButton) root.findViewById(itemId);
        button.setChecked(value);
        button.setOnCheckedChangeListener(listener);
        return button;
    }


    /**
     * The same guarded lookup as in onCreateView: whichever runs first with a "serial" argument
     * sets device, and later calls skip it.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Bundle b = getArguments();
        if ( device == null && b != null ) {
            String serial = b.getString("serial");
            ABDatabase abdb = ABDatabase.database();
            // The cast throws unless deviceForSerial returns an ABWirelessDevice or null.
            device = (ABWirelessDevice) abdb.deviceForSerial(serial);
        }
    }

    public void onResume()
    {
        super.onResume();
        // Paired with the removal in onPause, so band events reach this screen only while it is
        // resumed.
        CentralListener.addBandEventListener(this);
        setTitle(getString(R.string.notification_title));
        updateAll();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        CentralListener.removeBandEventListener(this);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateAll()
    {



    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v)
    {

        // Reads the key that the slider writes; its default of 1 matches the default the labels
        // use.
        if ( v.getId() == R.id.button_account )
        {
            SharedPreferences sp = getActivity().getSharedPreferences("your_prefs", Activity.MODE_PRIVATE);

            final int myIntValue = sp.getInt("your_int_key", 1);

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Info");
            alert.setMessage("You will be notified every " + myIntValue + " minutes.");
            alert.setPositiveButton("Ok",null);
            alert.show();
        }
    }

    /**
     * Only DISCONNECTED is handled: it closes the credentials dialog if one was built, then leaves
     * the screen.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void bandEvent(ABBandEvent event)
    {
        getLatchedActivity();

        switch ( event.event ) {

            case DISCONNECTED:
                // alertbox is set only once the email dialog has been built, so it can still be
                // null here.
                if (alertbox != null) {
                    alertbox.dismiss();
                }
                finish();
                break;

        }
    }

    /**
     * One handler for all four boxes. Any box turning on shows the interval panel. Each box then
     * writes a "true" or "false" string to its own preferences file and a boolean under its
     * per-serial key. A box turning off hides the panel only when the other boxes it checks are
     * off too.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked)
    {

        final TextView text = (TextView)  root.findViewById(R.id.not_interval);
        final TextView text2 = (TextView)  root.findViewById(R.id.not_battery);
        final ImageView img = (ImageView)  root.findViewById(R.id.imageView1);
        final ImageView img2 = (ImageView)  root.findViewById(R.id.imageView2);
        Button btn = (Button)  root.findViewById(R.id.button_account);
        final TextView t1 = (TextView)  root.findViewById(R.id.ind_slider_start);
        final TextView t2 = (TextView)  root.findViewById(R.id.ind_slider_end);
        final SeekBar sb = (SeekBar) root.findViewById(R.id.timeintervalslider);

        SharedPreferences sp2 = getActivity().getSharedPreferences("your_prefs", Activity.MODE_PRIVATE);

        // This show step runs for any box before the id checks, so calling setChecked(true) from
        // code reveals the panel as well.
        if (isChecked)
        {
            text.setVisibility(ImageView.VISIBLE);
            text2.setVisibility(ImageView.VISIBLE);
            img.setVisibility(ImageView.VISIBLE);
            img2.setVisibility(ImageView.VISIBLE);
            sb.setVisibility(ImageView.VISIBLE);
            btn.setVisibility(ImageView.VISIBLE);
            t1.setVisibility(ImageView.VISIBLE);
            t2.setVisibility(ImageView.VISIBLE);
        }

        if (v.getId() == R.id.enable_notif)
        {
            if (enable_notif.isChecked())
            {
                SharedPreferences enable_call = getActivity().getSharedPreferences("enable_call", 0);
                SharedPreferences.Editor editor_call = enable_call.edit();
                editor_call.putString("enable_call", "true");
                editor_call.commit();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(serial, true);
                editor.commit();


                ABDatabase database = ABDatabase.database();      // get a database handle
                ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                for (ABDevice dev : devices)
                {
                    if (dev instanceof ABWirelessDevice)
                    {
                        ABWirelessDevice wd = (ABWirelessDevice) dev;
                        wd.setSyncEnabled(true);            // set all wireless devices to synch enabled
                    }
                }

            }

            else
            {
                SharedPreferences enable_call = getActivity().getSharedPreferences("enable_call", 0);
                SharedPreferences.Editor editor_call = enable_call.edit();
                editor_call.putString("enable_call", "false");
                editor_call.commit();

                // When the main toggle turns off, only the email and messenger boxes are checked
                // before the panel is hidden.
                if(!enable_notif_email.isChecked() && !enable_notif_messenger.isChecked())
                {
                    text.setVisibility(ImageView.GONE);
                    text2.setVisibility(ImageView.GONE);
                    img.setVisibility(ImageView.GONE);
                    img2.setVisibility(ImageView.GONE);
                    sb.setVisibility(ImageView.GONE);
                    btn.setVisibility(ImageView.GONE);
                    t1.setVisibility(ImageView.GONE);
                    t2.setVisibility(ImageView.GONE);

                    ABDatabase database = ABDatabase.database();

                    ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                    for (ABDevice dev : devices) {
                        if (dev instanceof ABWirelessDevice) {
                            ABWirelessDevice wd = (ABWirelessDevice) dev;
                            wd.setSyncEnabled(true);
                        }
                    }
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(serial,false);
                editor.commit();

            }

            // Reloads checkBoxValue from the main toggle's key; the SMS and messenger branches end
            // with the same reload.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            checkBoxValue = sharedPref.getBoolean(serial,false);

        }

        if (v.getId() == R.id.enable_notif_sms)
        {
            if (enable_notif_sms.isChecked()) {


                SharedPreferences enable_sms = getActivity().getSharedPreferences("enable_sms", 0);
                SharedPreferences.Editor editor_sms = enable_sms.edit();
                editor_sms.putString("enable_sms", "true");
                editor_sms.commit();


                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("sms" + serial, true);
                editor.commit();


                ABDatabase database = ABDatabase.database();      // get a database handle
                ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                for (ABDevice dev : devices)
                {
                    if (dev instanceof ABWirelessDevice)
                    {
                        ABWirelessDevice wd = (ABWirelessDevice) dev;
                        wd.setSyncEnabled(true);            // set all wireless devices to synch enabled
                    }
                }

            }
            else
            {

                SharedPreferences enable_sms = getActivity().getSharedPreferences("enable_sms", 0);
                SharedPreferences.Editor editor_sms = enable_sms.edit();
                editor_sms.putString("enable_sms", "false");
                editor_sms.commit();

                // When SMS turns off, the panel hides only if the email, main and messenger boxes
                // are all off.
                if(!enable_notif_email.isChecked() && !enable_notif.isChecked() && !enable_notif_messenger.isChecked()) {
                    text.setVisibility(ImageView.GONE);
                    text2.setVisibility(ImageView.GONE);
                    img.setVisibility(ImageView.GONE);
                    img2.setVisibility(ImageView.GONE);
                    sb.setVisibility(ImageView.GONE);
                    btn.setVisibility(ImageView.GONE);
                    t1.setVisibility(ImageView.GONE);
                    t2.setVisibility(ImageView.GONE);




                    ABDatabase database = ABDatabase.database();

                    ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                    for (ABDevice dev : devices)
                    {
                        if (dev instanceof ABWirelessDevice)
                        {
                            ABWirelessDevice wd = (ABWirelessDevice) dev;
                            wd.setSyncEnabled(true);
                        }
                    }
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("sms" + serial, false);
                editor.commit();
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            checkBoxValue = sharedPref.getBoolean(serial,false);

        }

        if (v.getId() ==R.id.enable_notif_messenger)
        {
            if (enable_notif_messenger.isChecked())
            {

                SharedPreferences enable_messenger = getActivity().getSharedPreferences("enable_messenger", 0);
                SharedPreferences.Editor editor_messenger = enable_messenger.edit();
                editor_messenger.putString("enable_messenger", "true");
                editor_messenger.commit();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("messenger" + serial, true);
                editor.commit();

                ABDatabase database = ABDatabase.database();
                ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                for (ABDevice dev : devices)
                {
                    if (dev instanceof ABWirelessDevice)
                    {
                        ABWirelessDevice wd = (ABWirelessDevice) dev;
                        wd.setSyncEnabled(true);
                    }
                }

            }
            else
                {
                SharedPreferences enable_messenger = getActivity().getSharedPreferences("enable_messenger", 0);
                SharedPreferences.Editor editor_messenger = enable_messenger.edit();
                editor_messenger.putString("enable_messenger", "false");
                editor_messenger.commit();
                // When messenger turns off, the panel hides only if the email, SMS and main boxes
                // are all off.
                if(!enable_notif_email.isChecked() && !enable_notif_sms.isChecked() && !enable_notif.isChecked())
                {

                    text.setVisibility(ImageView.GONE);
                    text2.setVisibility(ImageView.GONE);
                    img.setVisibility(ImageView.GONE);
                    img2.setVisibility(ImageView.GONE);
                    sb.setVisibility(ImageView.GONE);
                    btn.setVisibility(ImageView.GONE);
                    t1.setVisibility(ImageView.GONE);
                    t2.setVisibility(ImageView.GONE);

                    ABDatabase database = ABDatabase.database();
                    ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                    for (ABDevice dev : devices)
                    {
                        if (dev instanceof ABWirelessDevice)
                        {
                            ABWirelessDevice wd = (ABWirelessDevice) dev;
                            wd.setSyncEnabled(true);
                        }
                    }
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("messenger" + serial, false);
                editor.commit();
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            checkBoxValue = sharedPref.getBoolean(serial,false);

        }

        if (v.getId() == R.id.enable_notif_email)
        {

            if (enable_notif_email.isChecked())
            {
                smtp_provider = "";
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The flag is read before it is set to true further down. So the dialog opens the
                // first time, or after a failure or cancel has cleared the flag, and not
                // otherwise.
                checkBoxValue_email = sharedPref.getBoolean("email"  + serial,false);

                SharedPreferences enable_email = getActivity().getSharedPreferences("enable_email", 0);
                SharedPreferences.Editor editor_email = enable_email.edit();
                editor_email.putString("enable_email", "true");
                editor_email.commit();

                // show() returns at once, so the code after this block runs before the user
                // answers the dialog.
                if(!checkBoxValue_email)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.pop_up_title);
                    LinearLayout llayout = new LinearLayout(getActivity());
                    llayout.setOrientation(LinearLayout.VERTICAL);

                    final EditText email = new EditText(getActivity());
                    email.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                    final EditText password = new EditText(getActivity());
                    password.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    // Created fresh for each dialog and kept in a field so that showProviderPicker
                    // can write the chosen host into it.
                    smtp = new EditText(getActivity());
                    smtp.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                    provider_label = new TextView(getActivity());
                    provider_label.setPadding(40, 40, 40, 40);
                    provider_label.setTextSize(15);

                    Button provider = new Button(getActivity());
                    provider.setText(R.string.pop_up_button);

                    password.setHint(R.string.password_hint);
                    email.setHint(R.string.account_create_account_intro_text_email_hint);
                    smtp.setHint("SMTP server");

                    Context context = getActivity();
                    SharedPreferences prefs = context.getSharedPreferences("pref_mail_setup", Context.MODE_PRIVATE);

                    email.setText(prefs.getString("email_pref", ""), TextView.BufferType.EDITABLE);
                    password.setText(prefs.getString("password_pref", ""), TextView.BufferType.EDITABLE);
                    smtp.setText(prefs.getString("smtp_pref", ""), TextView.BufferType.EDITABLE);

                    // If the key is absent, the empty default comes back and the label shows
                    // nothing.
                    if(prefs.getString("smtp_label", "") == null)
                    {
                        provider_label.setText("Provider Not set");
                    }
                    else
                    {
                        provider_label.setText(prefs.getString("smtp_label", ""), TextView.BufferType.EDITABLE);
                    }

                    // smtp is not added to the layout; its text comes from the stored prefs or the
                    // provider picker and is read when the user saves.
                    llayout.addView(email);
                    llayout.addView(password);
                    llayout.addView(provider_label);
                    llayout.addView(provider);
                    builder.setView(llayout);

                    // The picker writes into smtp and provider_label, which exist only after this
                    // dialog has been built.
                    provider.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProviderPicker();
                        }
                    });

                    // Save stores all four values, then checks the network; the login itself is
                    // checked only after that task succeeds.
                    builder.setPositiveButton(R.string.general_button_save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Context context = getActivity();
                            String user_email = email.getText().toString();
                            String user_password = password.getText().toString();
                            String user_smtp = smtp.getText().toString();
                            // The label text is stored with its "Provider: " prefix, so the next
                            // dialog shows it exactly as it was.
                            String user_smtp_label = provider_label.getText().toString();

                            SharedPreferences prefs = context.getSharedPreferences("pref_mail_setup", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("email_pref", user_email);
                            editor.putString("password_pref", user_password);
                            editor.putString("smtp_pref", user_smtp);
                            editor.putString("smtp_label", user_smtp_label);
                            editor.commit();

                            CheckNetworkTask task = new CheckNetworkTask();

                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });

                    // Cancel undoes the check. Unchecking re-enters this handler's email-off
                    // branch, and the stored flags are set to false so the next check reopens this
                    // dialog.
                    builder.setNegativeButton(R.string.general_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            TextView text = (TextView) root.findViewById(R.id.not_interval);
                            TextView text2 = (TextView) root.findViewById(R.id.not_battery);
                            ImageView img = (ImageView) root.findViewById(R.id.imageView1);
                            ImageView img2 = (ImageView) root.findViewById(R.id.imageView2);
                            Button btn = (Button) root.findViewById(R.id.button_account);
                            TextView t1 = (TextView) root.findViewById(R.id.ind_slider_start);
                            TextView t2 = (TextView) root.findViewById(R.id.ind_slider_end);
                            SeekBar sb = (SeekBar) root.findViewById(R.id.timeintervalslider);
                            enable_notif_email.setChecked(false);

                            SharedPreferences enable_email = getActivity().getSharedPreferences("enable_email", 0);
                            SharedPreferences.Editor editor_email = enable_email.edit();
                            editor_email.putString("enable_email", "false");
                            editor_email.commit();

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("email" + serial, false);
                            editor.commit();


                            // Only the main toggle is consulted before the panel is hidden on
                            // cancel.
                            if (!enable_notif.isChecked()) {
                                text.setVisibility(ImageView.GONE);
                                text2.setVisibility(ImageView.GONE);
                                img.setVisibility(ImageView.GONE);
                                img2.setVisibility(ImageView.GONE);
                                sb.setVisibility(ImageView.GONE);
                                btn.setVisibility(ImageView.GONE);
                                t1.setVisibility(ImageView.GONE);
                                t2.setVisibility(ImageView.GONE);


                                ABDatabase database = ABDatabase.database();

                                ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                                for (ABDevice dev : devices) {
                                    if (dev instanceof ABWirelessDevice) {
                                        ABWirelessDevice wd = (ABWirelessDevice) dev;
                                        wd.setSyncEnabled(true);
                                    }
                                }
                            }
                        }
                    });

                    builder.setTitle(R.string.pop_up_header);


                    // Kept in a field so that bandEvent can dismiss it on disconnect.
                    alertbox = builder.create();
                    alertbox.show();
                }

                // Runs whether or not the dialog was shown.
                ABDatabase database = ABDatabase.database();
                ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                for (ABDevice dev : devices)
                {
                    if (dev instanceof ABWirelessDevice)
                    {
                        ABWirelessDevice wd = (ABWirelessDevice) dev;
                        wd.setSyncEnabled(true);
                    }
                }

                // sharedPref is the default preferences file read at the top of this branch. The
                // flag is set to true now, before the login is checked; the cancel,
                // network-failure and login-failure paths set it back to false.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("email" + serial, true);
                editor.commit();
                int  progressChanged = sp2.getInt("your_int_key", 1);


            }
            else
            {
                SharedPreferences enable_email = getActivity().getSharedPreferences("enable_email", 0);
                SharedPreferences.Editor editor_email = enable_email.edit();
                editor_email.putString("enable_email", "false");
                editor_email.commit();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("email" + serial, false);
                editor.commit();

                // When email turns off, the panel hides only if the main, SMS and messenger boxes
                // are all off.
                if(!enable_notif.isChecked() && !enable_notif_sms.isChecked() && !enable_notif_messenger.isChecked())
                {
                    text.setVisibility(ImageView.GONE);
                    text2.setVisibility(ImageView.GONE);
                    img.setVisibility(ImageView.GONE);
                    img2.setVisibility(ImageView.GONE);
                    sb.setVisibility(ImageView.GONE);
                    btn.setVisibility(ImageView.GONE);
                    t1.setVisibility(ImageView.GONE);
                    t2.setVisibility(ImageView.GONE);

                    ABDatabase database = ABDatabase.database();
                    ABDevice devices[] = database.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                    for (ABDevice dev : devices)
                    {
                        if (dev instanceof ABWirelessDevice)
                        {
                            ABWirelessDevice wd = (ABWirelessDevice) dev;
                            wd.setSyncEnabled(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Lists the provider names. Picking one fills smtp with that provider's fixed IMAP host,
     * selects the text, sets the "Provider: …" label and closes the picker; a typed host plus save
     * does the same with the typed text. It must be called only after the credentials dialog has
     * created smtp and provider_label.
     */
    public void showProviderPicker() {
        AlertDialog.Builder providerPicker = new AlertDialog.Builder(getActivity());
        providerPicker.setTitle(R.string.pop_up_button);
        // -1 means no item is selected when the list opens.
        providerPicker.setSingleChoiceItems(providerNames, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Each case number is the position of the matching name in providerNames.
                switch (item) {
                    case 0:
                        smtp_provider = "imap.fr.aol.com";
                        smtp.setText(smtp_provider, TextView.BufferType.EDITABLE);
                        smtp.invalidate();
                        smtp.selectAll();
                        provider_label.setText("Provider: AOL");
                        provider_label.invalidate();
                        dialog.dismiss();
                        break;
                    case 1:
                        smtp_provider = "imap.mail.yahoo.com";
                        smtp.setText(smtp_provider, TextView.BufferType.EDITABLE);
                        smtp.invalidate();
                        smtp.selectAll();
                        provider_label.setText("Provider: Yahoo");
                        provider_label.invalidate();
                        dialog.dismiss();
                        break;
                    case 2:
                        smtp_provider = "imap.gmail.com";
                        smtp.setText(smtp_provider, TextView.BufferType.EDITABLE);
                        smtp.invalidate();
                        smtp.selectAll();
                        provider_label.setText("Provider: Google (Gmail)");
                        provider_label.invalidate();
                        dialog.dismiss();
                        break;
                    case 3:
                        smtp_provider = "imap-mail.outlook.com";
                        smtp.setText(smtp_provider, TextView.BufferType.EDITABLE);
                        smtp.invalidate();
                        smtp.selectAll();
                        provider_label.setText("Provider: Outlook (Hotmail)");
                        provider_label.invalidate();
                        dialog.dismiss();
                        break;
                    case 4:
                        smtp_provider = "pop3.live.com";
                        smtp.setText(smtp_provider, TextView.BufferType.EDITABLE);
                        dialog.dismiss();
                        break;
                }
            }
        });

        // A free-text host field for a server that is not in the list.
        final EditText email;
        LinearLayout llayout = new LinearLayout(getActivity());
        llayout.setOrientation(LinearLayout.VERTICAL);

        email = new EditText(getActivity());
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        email.setHint(R.string.other_imap);

        llayout.addView(email);

        providerPicker.setView(llayout);

        // Save takes the text exactly as typed, even when empty. An empty entry leaves smtp empty
        // and the label reading "Provider: ".
        providerPicker.setPositiveButton(R.string.general_button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String user_smtp = email.getText().toString();


                smtp_provider = user_smtp;
                smtp.setText(smtp_provider, TextView.BufferType.EDITABLE);
                smtp.invalidate();
                smtp.selectAll();
                provider_label.setText("Provider: " + user_smtp);
                provider_label.invalidate();
            }
        });

        providerPicker.show();
    }

    /**
     * Starts CheckEmailTask on the thread pool. It is called from CheckNetworkTask.onPostExecute,
     * so the task is created and started on the UI thread.
     */
    public void checkEmailLogin()
    {
        try {

            CheckEmailTask task = new CheckEmailTask();

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            mex = ex;
            ex.printStackTrace();


        }

    }



}
