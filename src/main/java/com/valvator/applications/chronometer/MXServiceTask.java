/*
 * Runs one account operation against the server on a worker thread while a modal spinner shows,
 * then turns the outcome into an HTTP-style status code and either calls onSuccess or shows an
 * alert. The constructor latches the activity, and onPreExecute puts up a spinner with a cancel
 * button. doInBackground starts a thread that dispatches on the Op and waits on the task's monitor
 * until that thread finishes or the cancel button wakes it. onPostExecute then maps the response
 * to a code and a message. The server config and the signed-in client are held in static fields,
 * so they are shared by every task; LOGOUT clears the client.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.actrack.ActrackClient;
import com.telnonex.actrack.ActrackConfig;
import com.telnonex.app.DeviceID;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.joda.time.DateTime;

/**
 * MX Server result codes.<br />
 * - 200 OK<br />
 * - 400 Bad Request<br />
 * - 401 Unauthorized - return FAIL0003<br />
 * - 403 Used to change password<br />
 * - 409 User account already exists.<br />
 * - 423 Locked FAIL0004: User is locked, FAIL0006: Invalid Login,
 * FAIL0007, FAIL0008.<br />
 * - 500 Internal Server Error<br />
 * - 555 Request cannot be processed<br />
 */
public abstract class MXServiceTask extends AsyncTask<String, Integer, Object> {
    private static final boolean FAKE_SERVER = false;

    /**
     * CREATE_ACCOUNT contacts the server only when the stored birth date plus this many years is
     * already in the past; otherwise the task reports 555.
     */
    public static final int MIN_AGE_YEARS_CREATE_ACCOUNT = 14;

    private static final String TAG = MXServiceTask.class.getSimpleName();

    /**
     * Each constant carries the string resource used as the spinner and alert title; 0
     * (CREATE_ANONYMOUS_ACCOUNT) means no spinner is shown.
     */
    public static enum Op {
        SIGNING_IN(R.string.server_op_signing_in),
        FORGOT_PASSWORD(R.string.server_op_forgot_password),
        CREATE_ACCOUNT(R.string.server_op_createing_account),
        CREATE_ANONYMOUS_ACCOUNT(0),
        LOGOUT(R.string.server_op_logging_out),
        CHANGE_EMAIL(R.string.server_op_change_email),
        CHANGE_NAME(R.string.server_op_change_name),
        CHANGE_PASSWORD(R.string.server_op_change_password);

        final int stringResId;

        Op(int stringId) {
            this.stringResId = stringId;
        }
    }

    /**
     * Selects the branch in both doInBackground and onPostExecute.
     */
    final Op operation;
    final ScreenBase screen;
    final Activity activity;
    /**
     * Loaded once by getActrackConfig and then reused by every task; nothing in this class resets
     * it.
     */
    private static ActrackConfig actrackConfig = null;
    /**
     * Set by signIn and cleared by LOGOUT.
     */
    private static ActrackClient actrackClient = null;
    /**
     * Null when the operation has no title resource, so every use checks for null.
     */
    protected Dialog dialog;
    /**
     * When true, a successful (200) result leaves the spinner showing after onPostExecute.
     */
    protected boolean keepDialogUp;
    /**
     * Written on the worker thread for SIGNING_IN, CREATE_ACCOUNT, CHANGE_NAME and
     * CHANGE_PASSWORD. It is read on the UI thread when a 403 opens the change-password screen.
     */
    private String savePassword;

    /**
     * Throws AssertionError when the screen has no latched activity, so later code can use
     * activity without a null check.
     */
    MXServiceTask(ScreenBase screen, Op op) {
        this.savePassword = "";
        this.screen = screen;
        this.operation = op;
        this.activity = screen.getLatchedActivity();
        if( activity == null ){
            throw new AssertionError("MXServiceTask created with fragment that is not attached!");
        }
    }

    /**
     * The worker thread and the cancel button both notify this object to end the wait in
     * doInBackground.
     */
    private final Object monitor = this;

    @Override
    protected Object doInBackground(String... params) {
        // The request runs on its own thread; this one waits until it finishes
        // or until the cancel button wakes it up.
        final Object[] r = new Object[1];
        // One-element arrays let the anonymous thread hand back its result; done is only read and
        // written while holding monitor.
        final boolean[] done = new boolean[1];
        Log.i( TAG, "Starting thread: " + operation + " accountType="+Settings.getUserAccountType()+" "+Settings.getUserEmail());
        new Thread() {
            public void run() {
                Object result = null;
                try {
                    switch (operation) {
                    case SIGNING_IN: {
                        // SIGNING_IN params are email, password, first name and last name; false
                        // makes signIn store the returned user name.
                        result = signIn( params[0], savePassword = params[1], params[2], params[3], false);
                        break;
                    }
                    case FORGOT_PASSWORD: {
                        result = forgotPassword(params[0]);
                        break;
                    }
                    case CREATE_ACCOUNT: {
                        // The stored birth date is in seconds, hence the 1000x to milliseconds.
                        // For example, a user born 10 years ago gets born+14 years, four years
                        // ahead, which is not before now, so the result is 555 and the alert reads
                        // "cannot process request".
                        DateTime userBorn = new DateTime( 1000L*ABDatabase.database().userConfig().user().birthDate());
                        if( userBorn.plusYears(MIN_AGE_YEARS_CREATE_ACCOUNT).isBeforeNow() ){
                            
                            // Params are first name, last name, email, password and a
                            // receive-emails flag; Boolean.valueOf yields true only for "true",
                            // ignoring case.
                            result = createAccount( params[0], params[1], params[2], savePassword = params[3],Boolean.valueOf(params[4])  );
                        }else{
                            result = Integer.valueOf(555);
                        }
                        break;
                    }
                    case CREATE_ANONYMOUS_ACCOUNT: {
                        result = createAnonymousAccount();
                        break;
                    }
                    // LOGOUT makes no server call. It waits for any running sync to stop before
                    // clearing backup/restore status and resetting both timestamps to 0, then
                    // drops the cached client and reports 200.
                    case LOGOUT: {
                        ServerSync serverSync = ServerSync.getInstance();
                        serverSync.stopInProgressAndWait();
                        ActrackClient.clearBackupRestoreStatus();
                        Settings.setLastServerSyncTime(0);
                        Settings.setLastExportableTime(0);
                        actrackClient = null;
                        result = HttpURLConnection.HTTP_OK;
                        break;
                    }
                    case CHANGE_EMAIL: {
                        result = changeEmail(params[0], params[1]);
                        break;
                    }
                    case CHANGE_NAME: {
                        // Reuses signIn with temporaryClient true, so init sends a user update and
                        // the local name is left alone.
                        result = signIn(params[0], savePassword = params[1], params[2], params[3], true);
                        break;
                    }
                    case CHANGE_PASSWORD: {//params[0] new Password params[1] current Password
                        result = changePassword(savePassword = params[0], params[1]);
                        break;
                    }
                    }// switch
                } catch (Exception e) {
                    e.printStackTrace();
                    result = e;
                }//try
                Log.d(TAG, "Thread done with response: " + result);
                // The result is written before done is set under the lock, so the waiter sees it
                // once woken.
                r[0] = result;
                synchronized (monitor) {
                    done[0] = true;
                    monitor.notify();
                }
            }
        }.start();

        try {
            synchronized (monitor) {
                // The loop absorbs spurious wakeups and exits on cancel(false), because
                // isCancelled turns true before the cancel button notifies. The worker thread
                // keeps running; the helpers check isCancelled between their steps instead.
                while (!done[0] && !isCancelled()) {
                    monitor.wait();
                }
            }
            Log.d(TAG, "Monitor notified");
        } catch (Exception e) {
            e.printStackTrace();
        }// try
        // After an early cancel this is whatever the worker had stored, usually null.
        return r[0];
    }

    /**
     * Lazily fetches the config with Config.getConfig on first use and returns the cached instance
     * afterwards.
     */
    static ActrackConfig getActrackConfig(Context context) throws Exception {
        if( actrackConfig != null ){
            return actrackConfig;
        }else{
            actrackConfig = Config.getConfig();
            return actrackConfig;
        }//if
    }

    /**
     * Uses email, password and names from Settings.
     */
    static ActrackClient getActrackClient(Context context) throws Exception {
        return getActrackClient(context, Settings.getUserEmail(), Settings.getUserPassword(), Settings.getUserNameFirst(), Settings.getUserNameLast());
    }
    /**
     * Like the overload above, but with a caller-supplied password.
     */
    static ActrackClient getActrackClient(Context context, String password) throws Exception {
        return getActrackClient(context, Settings.getUserEmail(), password, Settings.getUserNameFirst(), Settings.getUserNameLast());
    }
    
    /**
     * Each call builds a new client from the device id, the database and the cached config.
     */
    static ActrackClient getActrackClient(Context context, String userEmail, String password, String firstName, String lastName) throws Exception {
        return new ActrackClient(DeviceID.id(context), 0, null, ABDatabase.database(), null, firstName, lastName, 0, userEmail, password, getActrackConfig(context) );
    }

    /**
     * Put up a modal spinner while communicating with the server. Can cancel
     * out of it if it's taking too long.
     */
    @Override
    protected void onPreExecute() {
        // The cancel button dismisses the spinner, cancels without interrupting, then notifies
        // monitor so doInBackground returns at once.
        if( operation.stringResId != 0 ){
            dialog = screen.newDialogBuilder()
                    .setTitle(operation.stringResId)
                    .setView(new ProgressBar(activity))
                    .setNegativeButton(R.string.general_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    cancel(false);
                                    synchronized (monitor) {
                                        monitor.notify();
                                    }
                                }
                            }).show();
        }else{
            dialog = null;
        }
    }

    /**
     * Runs on the UI thread for a 200 result, and for CREATE_ANONYMOUS_ACCOUNT also in place of
     * any error alert.
     */
    public abstract void onSuccess();

    /**
     * Called on the UI thread when {@link #doInBackground(String[])} completes.
     * This call is in 3 parts.
     * <ul>
     * <li>First we interpret the result as an HTTP result code (see
     * {@link HttpURLConnection}) or an MXServer specific code.</li>
     * <li>Then we dismiss the modal spinner that was put up in
     * {@link #onPreExecute()}, unless {@code keepDialogUp} is set and the
     * server call succeeded.</li>
     * <li>Finally we either call {@link #onSuccess()} or bring up an alert
     * error dialog depending on the server result.</li>
     * </ul>
     */
    @Override
    protected void onPostExecute(Object response) {
        // Stays 500 for a null response and for exceptions, which leads to the generic
        // server-error message.
        int code = HttpURLConnection.HTTP_INTERNAL_ERROR;
        if (response != null) {
            if (response instanceof ActrackClient.Result) {
                ActrackClient.Result r = (ActrackClient.Result) response;
                code = r.httpResponseCode;
                String msg = "Desc:" + r.description + "Int:" + r.internalCode;
                // Success counts as 200 whatever the transport code was; a failure that arrived as
                // HTTP 200 falls back to the result's statusCode.
                if (r.isSuccess()) {
                    code = HttpURLConnection.HTTP_OK;
                    
                    if (operation == Op.SIGNING_IN) {
                        Settings.setUserName(r.user.firstName, r.user.lastName);
                    }
                } else if (code == HttpURLConnection.HTTP_OK) {
                    code = r.statusCode;
                }
                // A password-update demand overrides everything with 403, which opens the
                // change-password screen.
                if (r.isAuthUpdatePassword()) {
                    code = HttpURLConnection.HTTP_FORBIDDEN;
                }
                // Internal codes refine only failures. FAIL0003 gives 401, or 409 when the user
                // exists (shown as "account exists"). FAIL0004, FAIL0007 and FAIL0008 give 423
                // (locked), and FAIL0006 gives 401.
                if (code != HttpURLConnection.HTTP_OK && r.internalCode != null ) {
                    if ("FAIL0003".equals(r.internalCode)) {
                        code = HttpURLConnection.HTTP_UNAUTHORIZED;
                        if( r.userExists()){
                            code = HttpURLConnection.HTTP_CONFLICT;
                        }
                    } else if ("FAIL0004".equals(r.internalCode)) {
                        code = 423;
                    } else if ("FAIL0004".equals(r.internalCode)) {
                        code = HttpURLConnection.HTTP_UNAUTHORIZED;
                    } else if ("FAIL0006".equals(r.internalCode)) {
                        code = HttpURLConnection.HTTP_UNAUTHORIZED;
                    } else if ("FAIL0007".equals(r.internalCode)) {
                        code = 423;
                    } else if ("FAIL0008".equals(r.internalCode)) {
                        code = 423;
                    } 
                }
                Log.i(TAG, "Server result: " + r.internalCode +",responseCode=" + code);
            } else if (response instanceof Integer) {
                // Integer responses come from LOGOUT (200) and the under-age check (555).
                code = (Integer) response;
            } else if (response instanceof IOException) {
                activity.getString( R.string.popup_message_server_connection_error);
            } else if (response instanceof Exception) {
                ((Exception)response).getMessage();
            }//if
        }//if

        // Close down the modal view
        if( !keepDialogUp || code != HttpURLConnection.HTTP_OK ){
            if (dialog != null) {
                dialog.dismiss();
            }
        }//if
        // Nothing is shown after a cancel, not even onSuccess.
        if ( !isCancelled()) {
            String message = null;
            try {
                switch (code) {
                case HttpURLConnection.HTTP_OK:
                    onSuccess();
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    switch (operation) {
                    case FORGOT_PASSWORD:
                        message = screen.getString(R.string.popup_message_recovery_invalid_email);
                        break;
                    default:
                        message = screen.getString(R.string.popup_message_account_invalid);
                        break;
                    }
                    break;
                // 403 raises no alert (message stays null); it swaps in the change-password screen
                // with the saved password as "oldPassword".
                case HttpURLConnection.HTTP_FORBIDDEN: {
                    Bundle args = new Bundle();
                    args.putString("oldPassword", savePassword);
                    ScreenChangePassword screenChangePassword = new ScreenChangePassword();
                    screenChangePassword.setArguments(args);
                    screenChangePassword.swapScreen(screenChangePassword);
                }
                    break;
                case HttpURLConnection.HTTP_CONFLICT:
                    message =  screen.getString(R.string.popup_message_account_exists);
                    break;
                case 423:
                    message =  screen.getString(R.string.popup_message_account_locked);
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    // For CHANGE_EMAIL, a 400 means the new address is already taken.
                    if ( operation == Op.CHANGE_EMAIL ) {
                        message = screen.getString(R.string.popup_message_account_exists);
                    } else {
                        message = screen.getString( R.string.popup_message_server_error);
                    }//if
                    break;
                case 555:
                    message = screen.getString(R.string.popup_message_cannot_process_request);
                    break;
                default:
                    message = screen.getString(R.string.popup_message_server_error);
                    break;
                }//switch
            } catch (IllegalStateException | NullPointerException e) {
                Log.d( "BKC DEBUG", "failed with ", e);
                message = ChronometerApplication.getApplication().getString(R.string.popup_message_server_error);
            }//try
            if (message != null) {
                // Anonymous sign-up treats every error as success, so the caller always continues.
                if( operation == Op.CREATE_ANONYMOUS_ACCOUNT ){
                    // An anonymous login never raises an alert dialog
                    onSuccess();
                }else{
                    AlertDialog.Builder alert = screen.newDialogBuilder()
                            .setTitle(operation.stringResId)
                            .setMessage(message)
                            .setNegativeButton(R.string.general_ok, null);
                    // During the wizard, a failed account creation also offers a skip button that
                    // finishes the wizard; the cast expects the screen to be a ScreenWizardBase.
                    if( operation == Op.CREATE_ACCOUNT && activity instanceof WizardActivity ){
                        alert.setPositiveButton(R.string.intro_button_skip, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ScreenWizardBase)screen).finishWizard();
                            }

                        	
                        });
                    }//if
                    alert.show();
                }//if
            }//if
        }//if
    }

    /**
     * Sign in to the ActrackServer, or send a user update when
     * temporaryClient is set.
     * 
     * @param email
     * @param password
     * @param firstName
     * @param lastName
     * @param temporaryClient
     *            true to update the user instead of storing the user name
     * @throws Exception
     */
    private ActrackClient.Result signIn( String email, String password, String firstName, String lastName, boolean temporaryClient ) throws Exception {
        // Cancellation is checked before building the client and again before init, so a cancel
        // between steps avoids the network call and returns null.
        getActrackConfig(activity);
        ActrackClient.Result result = null;
        if( !isCancelled() ){
            // Stored in the shared static, replacing any earlier client.
            actrackClient = getActrackClient(activity, email, password, firstName, lastName);

            if ( !isCancelled() ) {
                // The fourth argument chooses a user update (true) or a normal sign-in (false).
                result = actrackClient.init(null, null, false, temporaryClient, "CHRONOS");
                if (!temporaryClient && result.isSuccess() && result.user != null) {
                    Settings.setUserName(result.user.firstName, result.user.lastName);
                }
            }// if
        }//if
        return result;
    }

    private ActrackClient.Result forgotPassword(String userName) throws Exception {
        getActrackConfig(activity);
        // Returns null when cancelled before the reset request.
        return isCancelled() ? null : ActrackClient.resetPassword(userName, getActrackConfig(activity));
    }

    private ActrackClient.Result createAccount( String firstName, String lastName, String email, String password, boolean receiveEmails ) throws Exception {
        getActrackConfig(activity);
        ActrackClient.Result result = null;
        if( !isCancelled() ){
            // The third argument is true here, whereas the anonymous path passes false.
            ActrackClient.Result result1 = ActrackClient.userCreate(email, password, true, getActrackConfig(activity));

            /**
             * Don't continue on if the user has canceled the operation else
             * they will be automatically be logged back in and create an
             * account on the server.
             */
            if ( !isCancelled()) {
                // The returned result is the creation result; the result of the follow-up init
                // that signs the new user in is ignored.
                if ( result1 != null) {
                    result = result1;
                    if( result1.isSuccess() ){
                        ActrackClient ac = getActrackClient(activity, email, password, firstName, lastName);
                        ac.init(null, null, false, true, "CHRONOS");
                    }//if
                }// if
            }//if
        }//if
        return result;
    }
    
    /**
     * Returns null when cancelled before any Settings are written.
     */
    private ActrackClient.Result createAnonymousAccount() throws Exception {
        getActrackConfig(activity);
        ActrackClient.Result result = null;
        if( !isCancelled() ){
            // The device id serves as both email and password. It is saved to Settings before the
            // server call, so the Settings-based getActrackClient overload uses it afterwards,
            // even if creation fails.
            String id = DeviceID.id(activity);
            Settings.setUserEmail(id);
            Settings.setUserPassword(id);

            result = ActrackClient.userCreate(id, id, false, getActrackConfig(activity),true);
        }//if
        return result;
    }

    private ActrackClient.Result changePassword( String newPassword, String oldPassword ) throws Exception{
        // Authenticates with the old password plus the email and names from Settings, then asks
        // the server to switch to the new password.
        return getActrackClient(activity, oldPassword).updatePassword(newPassword);
    }
    
    private ActrackClient.Result changeEmail( String newEmail, String password ) throws Exception{
        String oldEmail = Settings.getUserEmail();
        // The third argument to userUpdate is false for anonymous accounts and true for all
        // others.
        boolean userIsAnonymous = Settings.getUserAccountType() == Settings.AccountType.ANONYMOUS;
        return getActrackClient(activity, password).userUpdate(oldEmail, newEmail, userIsAnonymous ? false : true);
    }
}
