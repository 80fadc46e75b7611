/*
 * Pairs a fake band of hardware version 31, adds an alarm from the alarms settings, and then
 * checks the phone side through Robolectric shadows of AlarmManager and NotificationManager. setUp
 * calls Host.atMidday before the app starts, and tearDown calls Host.ownTimeZone, so the next
 * trigger lands at a known time of day. The single test depends on its order: the alarm must be
 * scheduled before its PendingIntent can be fired, and the notification must be posted before its
 * Snooze action can be sent.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.stubs.AccountServer;
import com.telnonex.stubs.band.FakeBand;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * With a watch of the platform whose smart alarm also rings on the phone, a new alarm is set on
 * the phone for each day of the week; when it goes off the phone shows it, and Snooze sets it
 * again for the snooze time and clears it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AlarmNotificationTest {
    private static final String SERIAL = "00A1B2C3D4E5F633";
    private AccountServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        // Called before new Host().start(), so the app starts with the clock already set.
        Host.atMidday();
        host = new Host().start().home();
    }

    @After
    public void tearDown() {
        server.stop();
        Host.ownTimeZone();
    }

    @Test
    public void aSmartAlarmRingsOnThePhoneAndSnoozes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The band must be in range under SERIAL before SyncTest.pair pairs the host with it.
        FakeBand.inRange(SERIAL).setHardwareVersion(31);
        SyncTest.pair(host, SERIAL);
        host.click("extras_click_zone");
        host.click(app.getString(R.string.settings_alarms));
        host.click("+ Add alarm");
        // Back leaves the alarms screen straight away, so the new alarm keeps the settings it was
        // added with.
        host.back();

        // a new alarm wakes at 7:30 every day: seven weekly alarms on the phone
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Seven scheduled alarms means one repeating alarm for each day of the week.
        assertEquals(7, shadowOf(alarmManager).getScheduledAlarms().size());
        ScheduledAlarm next = shadowOf(alarmManager).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.getTriggerAtMs());
        // The trigger is compared as minutes since midnight: 7 * 60 + 30 = 450.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // Each of the seven repeats every INTERVAL_DAY * 7 ms, that is, once a week.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, next.getIntervalMs());

        // it goes off: the phone shows it with Stop and Snooze
        next.operation.send();
        host.settle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification ringing = shadowOf(notifications).getAllNotifications().get(0);
        // The test expects Snooze in the second action slot and sends that same index below.
        assertEquals("Snooze", ringing.actions[1].title.toString());

        // another alarm goes off while it still rings
        app.sendBroadcast(shadowOf(next.operation).getSavedIntent());
        host.settle();
        assertTrue(host.screen().contains("sound:"));
        // The notification is read again because the second delivery may have replaced the first.
        ringing = shadowOf(notifications).getAllNotifications().get(0);

        // Snooze clears it, silences the phone and sets it again for the snooze time
        ringing.actions[1].actionIntent.send();
        host.settle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse("no earlier alarm sound plays on", host.screen().contains("sound:"));
        // Snooze is found as the only ELAPSED_REALTIME_WAKEUP alarm. If there is none, get()
        // throws and the test fails.
        ScheduledAlarm snooze = shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(a -> a.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP).findFirst().get();
        long snoozeMs = ABDatabase.database().userConfig().alarms().getSnoozeDurationMins() * 60 * 1000L;
        // One minute of slack covers the time that passes before this check. With a 9-minute
        // snooze, the trigger must be more than 8 minutes past now.
        assertTrue(snooze.getTriggerAtMs() > SystemClock.elapsedRealtime() + snoozeMs - 60 * 1000L);
    }
}
