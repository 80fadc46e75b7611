/*
 * Has two tests of the coach. The first reads the move and sleep tip files from assets through
 * tips(). It checks that the home teaser is one of their texts, and that the coach screen shows
 * exactly one move tip and one sleep tip, each titled with its category. The second writes steps
 * and sleep straight into the database at times relative to now. It then reads the smart coach
 * monitor labels for today, for the week, and for yesterday. setUp calls Host.atMidday before
 * start, so an hour before now still falls within today.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.stubs.AccountServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The coach: today's tips from the coach data, and the smart coach monitor's week from the database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class CoachTest {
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

    /** The tips of a coach data file in the app's assets: each tip's text and its category. */
    private static Map<String, String> tips(String file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(file)) {
            // The UTF-8 reader is needed because Properties.load on a raw InputStream would decode
            // the file as ISO-8859-1.
            p.load(new InputStreamReader(in, "UTF-8"));
        }
        Map<String, String> tips = new HashMap<>();
        for (String key : p.stringPropertyNames()) {
            // A key such as a1.Text is paired with a1.Category; a missing category maps to null,
            // and a repeated text keeps the last category read.
            if (key.endsWith(".Text")) {
                // The id is the key without its five-character .Text suffix.
                String id = key.substring(0, key.length() - ".Text".length());
                tips.put(p.getProperty(key), p.getProperty(id + ".Category"));
            }
        }
        return tips;
    }

    private String text(String name) throws Exception {
        return ((TextView) host.find(name)).getText().toString();
    }

    @Test
    public void homeTeaserShowsTodaysTipAndTheCoachScreenListsTheMoveAndSleepTips() throws Exception {
        Map<String, String> move = tips("movetips.properties");
        Map<String, String> sleep = tips("sleeptips.properties");
        host.home();
        // The tip text is filled in after home appears, so the test waits until tvText is not
        // empty as well as until the container shows.
        assertTrue(host.screen(), host.waitUntil(5, () -> host.shows("tip_coach_container")
                && ((TextView) host.top().findViewById(R.id.tvText)).length() > 0));
        String teaser = ((TextView) host.top().findViewById(R.id.tvText)).getText().toString();
        assertTrue(teaser, move.containsKey(teaser) || sleep.containsKey(teaser));

        host.click("tip_coach_container");
        host.waitFor(2);
        ViewGroup list = (ViewGroup) host.find("layoutTips");
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Only visible rows count, so hidden rows in layoutTips do not add tips.
            if (item.isShown()) {
                shown.put(((TextView) item.findViewById(R.id.tvText)).getText().toString(),
                        ((TextView) item.findViewById(R.id.tvTitle)).getText().toString());
            }
        }
        int moveTips = 0;
        int sleepTips = 0;
        // Shown tips that are in neither file are skipped, so other rows in the list do not fail
        // the test.
        for (Map.Entry<String, String> tip : shown.entrySet()) {
            if (move.containsKey(tip.getKey())) {
                assertEquals(move.get(tip.getKey()), tip.getValue());
                moveTips++;
            } else if (sleep.containsKey(tip.getKey())) {
                assertEquals(sleep.get(tip.getKey()), tip.getValue());
                sleepTips++;
            }
        }
        assertEquals(shown.toString(), 1, moveTips);
        assertEquals(shown.toString(), 1, sleepTips);
        // the tip of the day stays the same all day
        assertTrue(shown.toString(), shown.containsKey(teaser));
    }

    @Test
    public void smartCoachMonitorShowsTheDaysAndTheWeeksStepsAndSleep() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        // The offset of the default time zone at now, in seconds; for example, 3600 for a zone one
        // hour ahead of UTC.
        int offset = TimeZone.getDefault().getOffset(now * 1000L) / 1000;
        ABDatabase db = ABDatabase.database();
        // 4,000 steps between 61 minutes ago and one minute ago, all of them today.
        assertEquals(ABDefs.ABResult.OK, db.manuallyEnterSteps(4000, now - 3660, now - 60, offset, null, false, null));
        // The same window 86400 seconds earlier puts 2,000 steps on yesterday.
        assertEquals(ABDefs.ABResult.OK, db.manuallyEnterSteps(2000, now - 86400 - 3660, now - 86400 - 60, offset, null, false, null));
        // Sleep from seven hours ago to one hour ago, which is six hours in bed, ending today.
        assertEquals(ABDefs.ABResult.OK, db.manuallyEnterSleep(now - 7 * 3600, now - 3600, offset, null, null));
        host.home();
        host.click("goal_click_zone_1");
        assertTrue(host.screen(), host.shows("textViewStepsCurrent"));

        // today: its steps and last night's sleep (6 h in bed, 5 h 50 m asleep, as the sleep screen has it)
        assertEquals("4,000", text("textViewStepsCurrent"));
        assertEquals("5h 50m", text("textViewSleepCurrent"));
        // the week: steps averaged over the days walked, sleep over the nights slept
        assertEquals("3,000", text("smart_coach_monitor_weekly_steps_label_icon_data"));
        assertEquals("5h 50m", text("smart_coach_monitor_weekly_sleep_label_icon_data"));

        // tapping yesterday shows yesterday's steps and no sleep
        host.click(new SimpleDateFormat("EEE\nd").format(new Date(now * 1000L - 86400000L)).toUpperCase());
        assertEquals("2,000", text("textViewStepsCurrent"));
        // The only sleep ended today, so yesterday shows 0h 00m.
        assertEquals("0h 00m", text("textViewSleepCurrent"));
    }
}
