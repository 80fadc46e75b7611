/*
 * Pairs one FakeBand, then goes through Extras screens in turn: it changes a setting through the
 * UI, leaves the screen, and polls the band's recorded state with waitUntil until it matches. The
 * order matters. Pairing and the Connected wait come first. Sleep mode is switched off, putting
 * the recording register back to 0, before the timed activity starts. The workout check expects
 * that timed activity to be the only workout. Notification listener access is written to
 * Settings.Secure before the notification screen opens.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.NumberPicker;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.stubs.AccountServer;
import com.telnonex.stubs.band.FakeBand;
import com.telnonex.types.band.SmartAlarmConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The watch's reminders and recording modes, set from Extras, reach a paired band: a smart alarm,
 * the inactivity alert, the power nap's length, a sleep recording started and stopped, a timed
 * activity that reaches the database as a workout, and the phone's notifications. As in
 * BandSettingsTest, the jobs share one test on one pairing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class WatchModesTest {
    private static final String SERIAL = "00A1B2C3D4E5F632";
    /** The band's control register that holds the recording in progress (1 sleep, 2 timed, 0 none). */
    private static final int RECORDING_REGISTER = 25;
    /** The band's control register that shows a notification, and its value for a message. */
    private static final int NOTIFICATION_REGISTER = 64;
    /**
     * The value the band's notification register takes when it shows a text message.
     */
    private static final int SMS_NOTIFICATION = 2;
    private AccountServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        Host.atMidday();
        host = new Host().start().home();
    }

    @After
    public void tearDown() {
        server.stop();
        Host.ownTimeZone();
    }

    private void extras(int row) throws Exception {
        host.click("extras_click_zone");
        // Extras rows are clicked by their displayed text, resolved from the resource id.
        host.click(Host.string(row));
    }

    /** Turns the number wheel of the dialog on screen to this index, and taps Done. */
    private void pick(int index) throws Exception {
        // Uses the latest AlertDialog, so the dialog just opened must be the newest, and its view
        // must be the NumberPicker itself.
        Host.spin((NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), index);
        host.click(Host.string(R.string.general_button_done));
    }

    /**
     * Matches on the stop time in minutes after midnight only; other alarm fields are not checked.
     */
    private static boolean alarmAt(FakeBand band, int stopMins) {
        for (SmartAlarmConfig a : band.smartAlarms()) {
            if (a.stopTimeMins() == stopMins) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void remindersAndRecordingModesReachTheBand() throws Exception {
        // a band of the platform that shows the phone's notifications
        FakeBand.inRange(SERIAL).setHardwareVersion(30);
        // The hardware version is set before pairing so the band already has it when it pairs.
        FakeBand band = SyncTest.pair(host, SERIAL);
        // The later steps need the band connected, not just paired.
        assertTrue(host.screen(), host.waitUntil(20, () -> host.shows("Connected")));

        // a new smart alarm (a new one wakes at 7:30) is on the band once the screen is left
        extras(R.string.settings_alarms);
        host.click("+ Add alarm");
        host.back();
        // 7:30 is 7 × 60 + 30 = 450 minutes.
        assertTrue(host.screen(), host.waitUntil(30, () -> alarmAt(band, 7 * 60 + 30)));

        // the inactivity alert (on from the start) after 30 idle minutes, the third time offered
        extras(R.string.settings_alerts);
        host.click("button_alert_idle_time");
        pick(2);
        host.back();
        // alert() stays null until the band gets an alert setting, so null is checked before the
        // duration.
        assertTrue(host.screen(), host.waitUntil(30, () -> band.alert() != null && band.alert().durationMins == 30));

        // naps of at most an hour (the ninth length offered)
        extras(R.string.watchmode_powernap);
        host.click("buttonSetMaxDuration");
        // The band must receive 60 × 60 = 3600 seconds.
        pick(8);
        host.back();
        assertTrue(host.screen(), host.waitUntil(30, () -> band.napConfig() != null
                && band.napConfig().maxDurationSecs == 60 * 60));

        // sleep mode starts a sleep recording on the band, and stops it
        extras(R.string.watchmode_sleep_mode);
        host.click("buttonMode");
        // Integer.valueOf(1).equals gives false on a null register instead of the
        // NullPointerException that unboxing would throw.
        assertTrue(host.screen(), host.waitUntil(15, () -> Integer.valueOf(1).equals(band.controlRegister(RECORDING_REGISTER))));
        // showedToast looks at every toast shown so far in the test, not only the latest one.
        assertTrue(host.screen(), host.waitUntil(15, () -> ShadowToast.showedToast(Host.string(R.string.toast_recording_started))));
        host.click("buttonMode");
        assertTrue(host.screen(), host.waitUntil(15, () -> Integer.valueOf(0).equals(band.controlRegister(RECORDING_REGISTER))));

        // a timed activity of half a minute, started and stopped from Extras, is a workout with
        // its steps in the database after the sync that follows the stop
        extras(R.string.watchmode_timed_activity);
        host.click("buttonMode");
        assertTrue(host.screen(), host.waitUntil(15, () -> Integer.valueOf(2).equals(band.controlRegister(RECORDING_REGISTER))));
        // Half a minute of recording passes before the stop.
        host.waitFor(30);
        host.click("buttonMode");
        assertTrue(host.screen(), host.waitUntil(30, () -> {
            ABDefs.ABRange all = new ABDefs.ABRange();
            all.length = 1;
            ABWorkoutRecording[] w = ABDatabase.database().workoutRecordingsForRange(all);
            // Exactly one workout is expected, so the sleep recording above must not appear here;
            // the workout must be finished and hold steps.
            return w.length == 1 && !w[0].inProgress() && w[0].steps() > 0;
        }));

        // phone notifications: with the app's listener let in and Messages switched on, a message
        // the phone posts is shown by the band
        Application app = RuntimeEnvironment.getApplication();
        // Writes the secure setting where Android keeps enabled notification listeners, with
        // NotificationService's flattened ComponentName.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        extras(R.string.settings_notification);
        host.click("button_notification");
        ((View) host.find("Messages").getParent()).findViewById(R.id.ancs_app_switch).performClick();
        Notification message = new Notification.Builder(app, "messages").setContentText("Hi").build();
        // Calls the listener directly, as the system would. The arguments are package, opPkg, id,
        // tag, uid, initialPid, notification, user, overrideGroupKey and postTime.
        host.service(NotificationService.class).onNotificationPosted(new StatusBarNotification(
                "com.google.android.apps.messaging", "com.google.android.apps.messaging", 1, null, 10001, 0,
                message, Process.myUserHandle(), null, System.currentTimeMillis()));
        assertTrue(host.screen(), host.waitUntil(15, () -> Integer.valueOf(SMS_NOTIFICATION).equals(band.controlRegister(NOTIFICATION_REGISTER))));
    }
}
