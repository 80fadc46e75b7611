/*
 * Checks the home screen's three percentage rings and the step ring's centre text against steps
 * and sleep written straight into the database. Each test starts the AccountServer and a Host with
 * the local time fixed near 14:00, enters data with enter(), then walks the setup wizard with
 * home() before reading views. tearDown stops the server and restores the machine's own time zone,
 * so later tests see their own clock.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.stubs.AccountServer;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home screen's rings and texts from the day's steps and sleep in the database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DashboardTest {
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

    /** Enters steps (walked in the last hour) and a night's sleep as the database's manual entry does. */
    static void enter(int steps, int sleepHours) {
        // Both values are in seconds; the offset is that of the fixed zone atMidday set, so
        // entries land on today's local day.
        int now = (int) (System.currentTimeMillis() / 1000);
        int offset = TimeZone.getDefault().getOffset(now * 1000L) / 1000;
        ABDatabase db = ABDatabase.database();
        // A zero count skips that kind, so a test can enter steps or sleep alone.
        if (steps > 0) {
            assertEquals(ABDefs.ABResult.OK, db.manuallyEnterSteps(steps, now - 3600, now - 60, offset, null, false, null));
        }
        if (sleepHours > 0) {
            // The night runs from sleepHours + 1 hours ago to one hour ago: 7 gives 8 h to 1 h
            // before now, all on today with the local time near 14:00.
            assertEquals(ABDefs.ABResult.OK, db.manuallyEnterSleep(now - (sleepHours + 1) * 3600, now - 3600, offset, null, null));
        }
    }

    /**
     * Searches only the top activity's views, not dialogs or popups over it.
     */
    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void ringsShowTodaysStepsSleepAndGoal() throws Exception {
        enter(4000, 7);
        host.home();
        // 4000 of the 10000-step goal; 7 h in bed less falling asleep and awake time of a 7 h goal
        assertEquals("40%", text(R.id.value_activity));
        int sleep = Integer.parseInt(text(R.id.value_sleep).replace("%", ""));
        assertTrue("sleep " + sleep, sleep > 90 && sleep < 100);
        // The goals ring is the integer mean of the two rings: a sleep of 95 gives (40 + 95) / 2 =
        // 67.
        assertEquals((40 + sleep) / 2 + "%", text(R.id.value_goals));
        // The centre text may arrive late, so this polls up to 50 steps of 100 ms (5 s) before the
        // assertion reports the text it found.
        for (int i = 0; i < 50 && !text(R.id.progress_ring_center_text).contains("4,000"); i++) {
            host.step(100);
        }
        assertTrue(text(R.id.progress_ring_center_text), text(R.id.progress_ring_center_text).contains("4,000"));
    }

    @Test
    public void stepsOverTheGoalShowAboveAHundredAndMarkTheRingComplete() throws Exception {
        enter(12000, 0);
        host.home();
        assertEquals("120%", text(R.id.value_activity));
        assertEquals("0%", text(R.id.value_sleep));
        // 60% is (120 + 0) / 2, so the average uses the activity ring's value beyond 100.
        assertEquals("60%", text(R.id.value_goals));
        // A background on the second click zone marks a ring as complete; the empty sleep ring
        // gets none.
        assertNotEquals(null, host.find("activity_click_zone_2").getBackground());
        assertEquals(null, host.find("sleep_click_zone_2").getBackground());
    }
}
