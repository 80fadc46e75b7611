/*
 * Walks the Settings menu and four of its screens on a tall portrait screen, checking both the UI
 * and what lands in ABDatabase, Settings or the AccountServer. setUp starts a server, pins the
 * clock with Host.atMidday and starts the host; tearDown stops the server and calls
 * Host.ownTimeZone. Every test first reaches the menu through settings(), then taps rows by their
 * localized string. Assertions read state back from ABDatabase.database(), from visible views
 * found by id, or from the requests server.feedback() recorded.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.stubs.AccountServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Settings menu and the screens it opens: profile, sleep setting, general. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SettingsScreensTest {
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
     * Goes home first so the extras zone is present, then opens the menu by its title string;
     * every test relies on starting from this menu.
     */
    private void settings() throws Exception {
        host.home();
        host.click("extras_click_zone");
        host.click(host.top().getString(R.string.settings_title));
    }

    /**
     * Casts the top activity to Main, so calling this while another activity is on top throws
     * ClassCastException.
     */
    private Fragment middle() {
        return ((Main) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_middle);
    }

    @Test
    public void eachSettingsRowOpensItsScreen() throws Exception {
        settings();
        Object[][] rows = {
            {R.string.settings_goals, ScreenGoals.class},
            {R.string.settings_sleep_setting, ScreenSleepSetting.class},
            {R.string.settings_user_profile, ScreenProfile.class},
            {R.string.settings_general, ScreenGeneral.class},
            {R.string.settings_account, ScreenAccountChoose.class},
            {R.string.settings_send_feedback, ScreenSendFeedback.class},
        };
        // After each check the loop reopens the Settings menu, because the next row label is only
        // on screen there; the class is compared exactly, so a subclass screen would fail.
        for (Object[] row : rows) {
            host.click(host.top().getString((Integer) row[0]));
            assertEquals(row[1], middle().getClass());
            host.click("extras_click_zone");
            host.click(host.top().getString(R.string.settings_title));
        }
    }

    @Test
    public void weightPickedInPoundsIsStoredInKilograms() throws Exception {
        settings();
        host.click(host.top().getString(R.string.settings_user_profile));
        host.click("button_weight");
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<NumberPicker> w = Host.wheels(dialog.getWindow().getDecorView(), new ArrayList<NumberPicker>());
        Host.spin(w.get(0), 200); // pounds
        Host.spin(w.get(2), 5);   // tenths
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the dialog's result reach the database and the profile view before they
        // are read.
        host.settle();

        ABDatabase db = ABDatabase.database();
        // 200 pounds plus 5 tenths is 200.5 lb, and 200.5 × 0.453592 ≈ 90.945 kg; the 0.01
        // tolerance absorbs rounding in storage, and the stored value is also shown back as
        // "200.5".
        assertEquals(200.5 * 0.45359200, db.userConfig().user().weightKg(), 0.01);
        // One pick must add exactly one weight history entry.
        assertEquals(1, db.getUserWeightEntries().length);
        assertEquals("200.5", ((TextView) host.find("user_profile_weight_value")).getText().toString());
    }

    @Test
    public void sleepSiteChosenIsStoredInTheUserConfig() throws Exception {
        settings();
        host.click(host.top().getString(R.string.settings_sleep_setting));
        // Each mode button writes the site straight away, with no save step; the checkbox confirms
        // the UI agrees.
        host.click("buttonPillowMode");
        assertEquals(ABDefs.ABSleepMeasurementSite.PILLOW_CLIP, ABDatabase.database().userConfig().sleepMeasurementSite());
        assertTrue(((CompoundButton) host.find("checkBoxPillowMode")).isChecked());
        host.click("buttonWristMode");
        assertEquals(ABDefs.ABSleepMeasurementSite.WRIST_BAND, ABDatabase.database().userConfig().sleepMeasurementSite());
    }

    @Test
    public void metricUnitsShowKilometresAndResetWipesTheAppData() throws Exception {
        // Seconds since the epoch; the later now * 1000L widens to long, since now * 1000 in int
        // would overflow.
        int now = (int) (System.currentTimeMillis() / 1000);
        // Enters 4000 steps from an hour ago to a minute ago; the zone offset is in seconds, e.g.
        // 7200000 ms in UTC+2 becomes 7200.
        ABDatabase.database().manuallyEnterSteps(4000, now - 3600, now - 60, java.util.TimeZone.getDefault().getOffset(now * 1000L) / 1000, null, false, null);
        settings();
        host.click(host.top().getString(R.string.settings_general));
        host.click("settings_button_distance_units");
        // The distance button flips the unit straight away; the share screen below must then show
        // it in km.
        assertTrue(Settings.isMetricDistance());
        host.click("extras_click_zone");
        host.click(host.top().getString(R.string.general_button_share));
        host.click(host.top().getString(R.string.popup_share_steps));
        assertEquals(host.top().getString(R.string.activity_distance_units_km), ((TextView) host.find("value_distance2")).getText().toString());

        host.click("extras_click_zone");
        host.click(host.top().getString(R.string.settings_title));
        host.click(host.top().getString(R.string.settings_general));
        host.click("settings_reset_button");
        host.click(host.top().getString(R.string.popup_item_reset_application));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls at most 100 rounds and stops as soon as Intro is on top, so the reset's restart
        // has time to finish.
        for (int i = 0; i < 100 && !(host.top() instanceof Intro); i++) {
            host.step(100);
        }
        // the app starts again from its launcher, as on first use, with no steps left
        assertTrue(host.screen(), host.top() instanceof Intro);
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence + 1; today's summary must show zero steps after
        // the reset.
        assertEquals(0, ABDatabase.database().activitySummaryForYearMonthDay(c.get(java.util.Calendar.YEAR),
                c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH), ABDefs.ABTimeMode.HOST_LOCAL).totalSteps());
    }

    @Test
    public void feedbackWithItsFieldsFilledReachesTheFeedbackAddress() throws Exception {
        settings();
        host.click(host.top().getString(R.string.settings_send_feedback));
        host.type("editTextName", "Ada");
        host.type("editTextEmail", "ada@example.com");
        host.type("editTextMessage", "The rings are lovely.");
        // without a topic the form is refused
        host.click("buttonSendFeedback");
        assertTrue(host.screen(), host.shows(host.top().getString(R.string.popup_message_send_feedback_missing_fields)));
        // Dismisses the refusal popup so the topic button can be reached.
        host.click(host.top().getString(R.string.general_ok));
        host.click("buttonTopics");
        host.click("Syncing");
        host.click("buttonSendFeedback");
        assertTrue(host.screen(), host.waitUntil(10, () -> host.shows(host.top().getString(R.string.popup_message_send_feedback_confirm))));
        // The server records each submission as a field map; exactly one must arrive, carrying the
        // chosen topic and the typed message.
        assertEquals(1, server.feedback().size());
        assertEquals("Syncing", server.feedback().get(0).get("topic"));
        assertEquals("The rings are lovely.", server.feedback().get(0).get("message"));
    }
}
