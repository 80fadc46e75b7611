/*
 * Drives the app through Settings and Extras by widget names and texts, then reads the saved
 * values straight from ABDatabase's user config. Every test starts on the screen that setUp's last
 * click opens. Each test gets a fresh AccountServer on the fixed default port, and tearDown stops
 * it so the next setUp can bind that port again.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // Runs before the Host starts, and tearDown calls Host.ownTimeZone to match it.
        Host.atMidday();
        host = new Host().start();
        host.home();
        // Every test navigates from the screen this click opens.
        host.click("extras_click_zone");
    }

    @After
    public void tearDown() {
        server.stop();
        Host.ownTimeZone();
    }

    private String string(int id) {
        // Resolves the resource through the top activity, so the lookup needs a started Host.
        return host.top().getString(id);
    }

    private String text(String name) throws Exception {
        // Throws ClassCastException if the named view is not a TextView.
        return ((TextView) host.find(name)).getText().toString();
    }

    @Test
    public void goalsTurnedOnTheDialsAreSavedInTheUserConfig() throws Exception {
        host.click(string(R.string.settings_title));
        host.click(string(R.string.settings_goals));
        host.turn("steps_ring", 90); // a quarter of the 20,000-step dial
        // 90 of 360 degrees is a quarter, and a quarter of 20,000 is 5,000, shown with a grouping
        // comma.
        assertEquals("5,000", text("activity_goal_data"));
        host.click("button_sleep");
        host.turn("sleep_ring", 180); // half of the 12-hour dial
        // 180 of 360 degrees is half of 12 hours, which is 6 hours, shown with one decimal.
        assertEquals("6.0 hours", text("sleep_goal_data"));

        // leaving the screen saves them
        host.click("extras_click_zone");
        // Read only after the click above leaves the screen, because the values are saved at that
        // point.
        ABGoal goal = ABDatabase.database().userConfig().goal();
        assertEquals(5000, goal.completedThreshold());
        // The sleep goal is stored in seconds: 6 × 3600 = 21,600.
        assertEquals(6 * 3600, goal.sleepSecs());
    }

    @Test
    public void worldTimeZoneChosenFromTheSearchIsSavedInTheUserConfig() throws Exception {
        host.click(string(R.string.titlebar_world_timer));
        // waitUntil returns false once its seconds run out, and the screen dump becomes the
        // failure message.
        assertTrue(host.screen(), host.waitUntil(5, () -> host.shows("choose_worldtime_button")));
        host.click("choose_worldtime_button");
        assertTrue(host.screen(), host.waitUntil(10, () -> host.shows("timezone_search_bar")));
        host.type("timezone_search_bar", "tokyo");
        // Gives the search time to filter before the result row is clicked by its text.
        host.waitFor(1);
        host.click("Tokyo, Japan");

        // The list holds time zone IDs, so the chosen row is stored as its single entry.
        assertArrayEquals(new String[] {"Asia/Tokyo"}, ABDatabase.database().userConfig().worldTimezonePriorityList());
        assertEquals("Tokyo", text("selected_timezone"));
        // Tokyo is UTC+9 with no daylight saving, so the offset text must contain 9; on failure
        // the message shows the actual text.
        assertTrue(text("zone_offset"), text("zone_offset").contains("9"));
    }
}
