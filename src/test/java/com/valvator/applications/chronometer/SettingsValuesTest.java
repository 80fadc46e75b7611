package com.valvator.applications.chronometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SearchView;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABGoal;
import com.telnonex.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Values a user sets in Settings and Extras that the app keeps in the user config: goals, world time zone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SettingsValuesTest {
    private AccountServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        Host.atMidday();
        host = new Host().start();
        host.home();
        host.click("extras_click_zone");
    }

    @After
    public void tearDown() {
        server.stop();
        Host.ownTimeZone();
    }

    private String string(int id) {
        return host.top().getString(id);
    }

    private String text(String name) throws Exception {
        return ((TextView) host.find(name)).getText().toString();
    }

    /**
     * Drags a finger onto the dial's ring at this many degrees clockwise from twelve o'clock,
     * the point the dial measures its turn from.
     */
    private void turn(Dial dial, double degrees) throws Exception {
        float w = dial.getUsableWidth();
        float h = dial.getUsableHeight();
        float radius = Math.min(w, h) / 2 - 16; // the ring's middle, half its default 32 px arc inside the edge
        float x = (float) (w / 2 + radius * Math.sin(Math.toRadians(degrees)));
        float y = (float) (h / 2 - radius * Math.cos(Math.toRadians(degrees)));
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            dial.dispatchTouchEvent(e);
            e.recycle();
        }
        host.settle();
    }

    @Test
    public void goalsTurnedOnTheDialsAreSavedInTheUserConfig() throws Exception {
        host.click(string(R.string.settings_title));
        host.click(string(R.string.settings_goals));
        turn((Dial) host.find("steps_ring"), 90); // a quarter of the 20,000-step dial
        assertEquals("5,000", text("activity_goal_data"));
        host.click("button_sleep");
        turn((Dial) host.find("sleep_ring"), 180); // half of the 12-hour dial
        assertEquals("6.0 hours", text("sleep_goal_data"));

        // leaving the screen saves them
        host.click("extras_click_zone");
        ABGoal goal = ABDatabase.database().userConfig().goal();
        assertEquals(5000, goal.completedThreshold());
        assertEquals(6 * 3600, goal.sleepSecs());
    }

    @Test
    public void worldTimeZoneChosenFromTheSearchIsSavedInTheUserConfig() throws Exception {
        host.click(string(R.string.titlebar_world_timer));
        assertTrue(host.screen(), host.waitUntil(5, () -> host.shows("choose_worldtime_button")));
        host.click("choose_worldtime_button");
        assertTrue(host.screen(), host.waitUntil(10, () -> host.shows("timezone_search_bar")));
        ((SearchView) host.find("timezone_search_bar")).setQuery("tokyo", false);
        host.waitFor(1);
        host.click("Tokyo, Japan");

        assertArrayEquals(new String[] {"Asia/Tokyo"}, ABDatabase.database().userConfig().worldTimezonePriorityList());
        assertEquals("Tokyo", text("selected_timezone"));
        assertTrue(text("zone_offset"), text("zone_offset").contains("9"));
    }
}
