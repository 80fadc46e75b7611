/*
 * Runs a full backup round trip against the stub AccountServer. The test sets a non-default step
 * goal, creates an account through Settings so the app uploads a backup, resets the app from
 * General settings, and then signs in with the same credentials in the wizard. The step goal shows
 * the data moving: it is the default after the reset and 14500 after the restore. The account type
 * goes from NONE to NORMAL. The waits poll the server, ServerSync and the top activity, because
 * upload, reset and restore all finish asynchronously.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cloud backup and restore: the database is backed up to the account (ServerSync,
 * ServerSyncService, ActrackClient with DUExport), wiped by the app's reset, and brought back by
 * signing in again (DUImport).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String EMAIL = "ada@example.org";
    private static final String PASSWORD = "secret123";

    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The step goal is read as the completed threshold of the user config's goal.
     */
    private static int stepGoal() {
        return ABDatabase.database().userConfig().goal().completedThreshold();
    }

    /** Sets the step goal the way the goals screen stores it. */
    private static void setStepGoal(int steps) {
        // The goal is written back with setGoal and the config saved with setUserConfig, so the
        // change is stored whether or not goal() and userConfig() hand out copies.
        ABUserConfig config = ABDatabase.database().userConfig();
        ABGoal goal = config.goal();
        goal.setCompletedThreshold(steps);
        config.setGoal(goal);
        ABDatabase.database().setUserConfig(config);
    }

    /**
     * Clicks a button, given as a DialogInterface constant, on the most recent AlertDialog and
     * lets the app settle.
     */
    private static void press(Host host, int button) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    @Test
    public void backupThenResetThenSignInRestoresTheData() throws Exception {
        Settings.setWizardDone();
        Host host = new Host().start();
        // The default is recorded before the change, so the reset can be checked against it.
        int defaultGoal = stepGoal();
        setStepGoal(14500);

        // a new account backs the database up
        host.click("extras_click_zone");
        host.click("Settings");
        host.click("Account");
        host.click("buttonCreateAccount");
        host.type("edit_account_text_field_name_first", "Ada");
        host.type("edit_account_text_field_name_last", "Lovelace");
        host.type("edit_account_text_field_email", EMAIL);
        host.type("edit_account_text_field_password", PASSWORD);
        host.type("edit_account_text_field_password_confirm", PASSWORD);
        host.click("checkBoxAcceptTerms");
        host.click("buttonSignIn");
        // A backup count above zero for EMAIL means at least one upload reached the server. The
        // next wait makes sure no upload is still running when the reset starts.
        assertTrue(host.waitUntil(15, () -> server.backupCount(EMAIL) > 0));
        assertTrue(host.waitUntil(5, () -> !ServerSync.getInstance().uploadInProgress()));

        // Settings, General, reset the application (once the start's connect popup, which Back
        // would close first, has closed by itself)
        assertTrue(host.waitUntil(10, () -> !host.shows(host.top().getString(R.string.popup_please_pair_watch))));
        host.back();
        host.click("General");
        host.click("settings_reset_button");
        // Picks the second entry of the reset choice list before confirming; the test expects that
        // choice to wipe the database and the account.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.settle();
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitUntil(15, () -> host.top() instanceof Intro));
        assertEquals(defaultGoal, stepGoal());
        assertEquals(Settings.AccountType.NONE, Settings.getUserAccountType());

        // signing in again in the wizard restores the backup
        host.click("demo");
        host.click("buttonExistingAccount");
        host.type("edit_account_text_field_email", EMAIL);
        host.type("edit_account_text_field_password", PASSWORD);
        host.click("buttonSignIn");
        // Reaching Main only proves that sign-in finished. The goal of 14500 read afterwards
        // proves that the backup was applied.
        assertTrue(host.waitUntil(15, () -> host.top() instanceof Main));
        assertEquals(14500, stepGoal());
        assertEquals(Settings.AccountType.NORMAL, Settings.getUserAccountType());
    }
}
