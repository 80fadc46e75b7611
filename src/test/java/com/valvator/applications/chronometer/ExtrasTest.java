/*
 * Drives the Extras menu: each row's target screen, the export and step-sharing flows that end in
 * a mail intent, the messenger sign-in and sign-out, and the gym promotion that posts an e-mail
 * address to the AccountServer. Intents that leave the app are caught in Host.left, the last
 * intent without a component, and attachments are read back through the app's ContentResolver as
 * UTF-8 text. Every test reaches the menu through home() and extras_click_zone.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.stubs.AccountServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Extras menu, sharing by e-mail, the CSV export, the messenger and the gym promotion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ExtrasTest {
    private AccountServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        Host.atMidday();
        host = new Host().start();
    }

    @After
    public void tearDown() {
        server.stop();
        Host.ownTimeZone();
    }

    /**
     * One hour of steps ending a minute before now, which with the local time near 14:00 is all
     * today's.
     */
    private void steps(int count) {
        int now = (int) (System.currentTimeMillis() / 1000);
        int offset = TimeZone.getDefault().getOffset(now * 1000L) / 1000;
        assertEquals(ABDefs.ABResult.OK, ABDatabase.database().manuallyEnterSteps(count, now - 3600, now - 60, offset, null, false, null));
    }

    private String string(int id) {
        return host.top().getString(id);
    }

    private Fragment middle() {
        // The Extras rows swap the fragment in R.id.fragment_middle; this reads which one is
        // there.
        return ((Main) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_middle);
    }

    /** What the mail app the chooser offers would read: the mail intent and its attachment. */
    private static Intent mail(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND intent as its EXTRA_INTENT; both actions are asserted,
        // so anything else fails here.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /**
     * Reads the whole stream in 4 KB chunks, then decodes it as UTF-8.
     */
    private static String read(Uri uri) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    @Test
    public void eachExtrasRowOpensItsScreen() throws Exception {
        host.home();
        host.click("extras_click_zone");
        Object[][] rows = {
            {R.string.settings_promote, ScreenPromote.class},
            {R.string.settings_alarms, ScreenAlarms.class},
            {R.string.settings_alerts, ScreenAlert.class},
            {R.string.titlebar_world_timer, ScreenWorldTimer.class},
            {R.string.watchmode_sleep_mode, ScreenSleepMode.class},
            {R.string.watchmode_powernap, ScreenPowernapMode.class},
            {R.string.watchmode_timed_activity, ScreenTimedActivityMode.class},
            {R.string.settings_title, ScreenSettings.class},
        };
        // Each row's screen takes the menu's place in the middle, so the menu is reopened after
        // every row.
        for (Object[] row : rows) {
            host.click(string((Integer) row[0]));
            assertEquals(row[1], middle().getClass());
            host.click("extras_click_zone");
        }
        // The messenger opens an activity of its own rather than a fragment, so it is checked
        // last, on top().
        host.click(string(R.string.settings_messenger));
        assertEquals(ScreenMessengerLogin.class, host.top().getClass());
    }

    @Test
    public void exportMailsTheCsvThatTheProviderServes() throws Exception {
        steps(4321);
        host.home();
        host.click("extras_click_zone");
        host.click(string(R.string.general_button_share));
        host.click(string(R.string.popup_share_export));
        host.click("buttonExportNow");
        // The export does not hand over its intent at once: this polls up to 5 s until one leaves
        // the app.
        for (int i = 0; i < 50 && host.left == null; i++) {
            host.step(100);
        }
        Intent send = mail(host.left);
        assertEquals("message/email", send.getType());
        String csv = read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The CSV holds the count as plain digits, without the thousands separator the screens
        // show.
        assertTrue(csv, csv.contains("4321"));
    }

    @Test
    public void theDaysStepsAreSharedByMailWithTheGraphAttached() throws Exception {
        steps(4321);
        host.home();
        host.click("extras_click_zone");
        host.click(string(R.string.general_button_share));
        host.click(string(R.string.popup_share_steps));
        host.click("buttonShare");
        host.click(string(R.string.popup_share_email));
        Intent send = mail(host.left);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("4321"));
        Uri graph = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A PNG begins with a byte that is not valid UTF-8, followed by "PNG", so reading it as
        // UTF-8 turns that first byte into the replacement character.
        assertTrue(read(graph).startsWith("\ufffdPNG"));
    }

    @Test
    public void messengerSignsANameInKeepsItAndSignsOut() throws Exception {
        host.home();
        host.click("extras_click_zone");
        host.click(string(R.string.settings_messenger));
        host.click("messenger_sign_in");
        // Signing in with no name is refused with the name-required text.
        assertTrue(host.shows(string(R.string.messenger_name_required)));
        host.type("messenger_name", "Ann");
        host.click("messenger_sign_in");
        // Back leaves the messenger; reopening it shows the name kept as connected.
        host.back();
        host.click(string(R.string.settings_messenger));
        assertTrue(host.shows(host.top().getString(R.string.messenger_connected, "Ann")));
        host.click("messenger_sign_out");
        assertTrue(host.shows(string(R.string.messenger_sign_in)));
        assertFalse(host.shows(host.top().getString(R.string.messenger_connected, "Ann")));
    }

    @Test
    public void promotionsSendsTheEmailToTheGymService() throws Exception {
        host.home();
        host.click("extras_click_zone");
        host.click(string(R.string.settings_promote));
        host.click("button_account");
        host.click("Send");
        host.waitFor(2);
        // With the e-mail field empty, Send gets no thanks within 2 s.
        assertFalse(host.shows("Thank you!"));
        host.click("button_account");
        host.type("Email...", "ann@mail.example");
        host.click("Send");
        assertTrue(host.waitUntil(10, () -> host.shows("Thank you!")));
        // The server holds only the later address, so the empty attempt reached it with nothing.
        assertEquals(Arrays.asList("ann@mail.example"), server.gymEmails());
    }
}
