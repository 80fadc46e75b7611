package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.telnonex.actrack.ActrackClient;
import com.telnonex.app.DeviceID;
import com.telnonex.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs against the account server stand-in: create (wizard and Settings), sign out and
 * in, forgot password, change name / e-mail / password, the anonymous account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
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

    private static void fillCreateForm(Host host, String email) throws Exception {
        host.type("edit_account_text_field_name_first", "Ada");
        host.type("edit_account_text_field_name_last", "Lovelace");
        host.type("edit_account_text_field_email", email);
        host.type("edit_account_text_field_password", PASSWORD);
        host.type("edit_account_text_field_password_confirm", PASSWORD);
        host.click("checkBoxAcceptTerms");
    }

    /** Main after the wizard, then Extras, Settings, Account. */
    private static Host toAccountSettings() throws Exception {
        Settings.setWizardDone();
        Host host = new Host().start();
        host.click("extras_click_zone");
        host.click("Settings");
        host.click("Account");
        return host;
    }

    /** An account made in Settings, Account, which then shows the signed-in account. */
    private static Host signedUpInSettings() throws Exception {
        Host host = toAccountSettings();
        host.click("buttonCreateAccount");
        assertTrue(onScreen(host, ScreenAccountCreate.class));
        fillCreateForm(host, EMAIL);
        host.click("buttonSignIn");
        assertTrue(host.waitUntil(10, () -> onScreen(host, ScreenAccount.class)));
        return host;
    }

    /** Whether a fragment of this class is on screen. */
    private static boolean onScreen(Host host, Class<? extends Fragment> screen) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible() && f.getClass() == screen) {
                return true;
            }
        }
        return false;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(Host host, int button) throws Exception {
        dialog().getButton(button).performClick();
        host.settle();
    }

    @Test
    public void createAnAccountInTheWizard() throws Exception {
        Host host = new Host().start();
        host.click("demo");
        host.click("buttonCreateAccount");
        host.click("button_next"); // profile
        host.click("button_next"); // step goal
        host.click("button_next"); // sleep goal
        assertTrue(onScreen(host, ScreenAccountCreate.class));
        fillCreateForm(host, EMAIL);

        host.click("button_next");
        assertTrue(host.waitUntil(10, () -> host.top() instanceof Main));
        AccountServer.Account account = server.account(EMAIL);
        assertNotNull(account);
        assertTrue(account.isNamed());
        assertEquals(PASSWORD, account.password());
        assertEquals("Ada", account.firstName());
        assertEquals("Lovelace", account.lastName());
        assertEquals(Settings.AccountType.NORMAL, Settings.getUserAccountType());
        assertTrue(Settings.isWizardDone());
    }

    @Test
    public void createWithATakenAddressIsRefusedAndOffersSkip() throws Exception {
        Host host = new Host().start();
        ActrackClient.userCreate(EMAIL, "other-pass", true, Config.getConfig());
        host.click("demo");
        host.click("buttonCreateAccount");
        host.click("button_next");
        host.click("button_next");
        host.click("button_next");
        fillCreateForm(host, EMAIL);

        host.click("button_next");
        assertTrue(host.waitUntil(10, () -> host.shows("An account with this e-mail address already exists.")));
        assertEquals("other-pass", server.account(EMAIL).password());
        assertEquals(Settings.AccountType.NONE, Settings.getUserAccountType());
        press(host, DialogInterface.BUTTON_POSITIVE); // Skip
        assertTrue(host.top() instanceof Main);
        assertTrue(Settings.isWizardDone());
    }

    @Test
    public void signOutThenSignInWithAWrongThenTheRightPassword() throws Exception {
        Host host = signedUpInSettings();
        assertTrue(host.screen().contains("[Ada Lovelace] [" + EMAIL + "]"));
        assertNotNull(server.account(EMAIL));

        host.click("textViewLogOut");
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitUntil(10, () -> onScreen(host, ScreenAccountChoose.class)));
        assertEquals(Settings.AccountType.NONE, Settings.getUserAccountType());
        assertEquals("", Settings.getUserPassword());

        host.click("buttonExistingAccount");
        host.type("edit_account_text_field_email", EMAIL);
        host.type("edit_account_text_field_password", "wrong-pass");
        host.click("buttonSignIn");
        assertTrue(host.waitUntil(10, () -> host.shows("This account does not exist or is not valid.")));
        assertEquals(Settings.AccountType.NONE, Settings.getUserAccountType());
        press(host, DialogInterface.BUTTON_NEGATIVE);

        host.type("edit_account_text_field_password", PASSWORD);
        host.click("buttonSignIn");
        assertTrue(host.waitUntil(10, () -> onScreen(host, ScreenAccount.class)));
        assertEquals(Settings.AccountType.NORMAL, Settings.getUserAccountType());
        assertEquals(PASSWORD, Settings.getUserPassword());
        assertTrue(host.screen().contains("[Ada Lovelace] [" + EMAIL + "]"));
    }

    @Test
    public void forgotPasswordSendsTheResetMailToKnownAddressesOnly() throws Exception {
        Host host = toAccountSettings();
        ActrackClient.userCreate(EMAIL, PASSWORD, true, Config.getConfig());
        host.click("buttonExistingAccount");
        host.click("buttonForgotPassword");
        assertTrue(onScreen(host, ScreenForgotPassword.class));
        host.type("forgot_email_input", "nobody@example.org");

        host.click("buttonSubmit");
        assertTrue(host.waitUntil(10, () -> host.shows("Please enter a valid e-mail address.")));
        assertTrue(server.passwordResetOutbox().isEmpty());
        press(host, DialogInterface.BUTTON_NEGATIVE);

        host.type("forgot_email_input", EMAIL);
        host.click("buttonSubmit");
        assertTrue(host.waitUntil(10, () -> host.shows("A link to reset your password was sent to " + EMAIL + ".")));
        assertEquals(1, server.passwordResetOutbox().size());
        assertTrue(server.passwordResetOutbox().get(0).contains(EMAIL));
        assertEquals(EMAIL, Settings.getUserEmail());
        assertFalse(onScreen(host, ScreenForgotPassword.class));
    }

    @Test
    public void changeNameEmailAndPassword() throws Exception {
        Host host = signedUpInSettings();

        host.click("textViewChangeName");
        host.type("change_first_name", "Augusta");
        host.click("buttonSubmit");
        assertTrue(host.waitUntil(10, () -> onScreen(host, ScreenAccount.class) && host.shows("Augusta Lovelace")));
        assertEquals("Augusta", server.account(EMAIL).firstName());
        assertEquals("Lovelace", server.account(EMAIL).lastName());

        String newEmail = "augusta@example.org";
        host.click("textViewChangeEmail");
        host.type("change_email_new", newEmail);
        host.type("change_email_new_confirm", newEmail);
        host.type("change_email_confirm_old", PASSWORD);
        host.click("textViewSubmit");
        assertTrue(host.waitUntil(10, () -> onScreen(host, ScreenAccount.class) && host.shows(newEmail)));
        assertNull(server.account(EMAIL));
        assertNotNull(server.account(newEmail));
        assertEquals(newEmail, Settings.getUserEmail());

        host.click("textViewChangePassword");
        host.type("change_password_new", "better-secret");
        host.type("change_password_new_confirm", "better-secret");
        host.type("change_password_confirm_old", PASSWORD);
        host.click("buttonSubmit");
        assertTrue(host.waitUntil(10, () -> onScreen(host, ScreenAccount.class)));
        assertEquals("better-secret", server.account(newEmail).password());
        assertEquals("better-secret", Settings.getUserPassword());
    }

    @Test
    public void thePolicyStepNeedsTheTermsAndSharingMakesAnAnonymousAccount() throws Exception {
        Host host = new Host().start();
        host.click("demo");
        host.click("button_next");
        host.click("button_next");
        host.click("button_next");
        host.click("button_next");
        assertTrue(onScreen(host, ScreenAcceptPolicy.class));

        host.click("checkBoxShareData");
        host.click("button_next"); // Done
        assertEquals("Please accept the terms of service.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof WizardActivity);
        assertTrue(server.accounts().isEmpty());

        host.click("checkBoxAcceptTerms");
        host.click("button_next");
        assertTrue(host.top() instanceof Main);
        String id = DeviceID.id(host.top());
        assertTrue(host.waitUntil(10, () -> Settings.getUserAccountType() == Settings.AccountType.ANONYMOUS));
        AccountServer.Account account = server.account(id);
        assertNotNull(account);
        assertFalse(account.isNamed());
        assertEquals(id, account.password());
    }
}
