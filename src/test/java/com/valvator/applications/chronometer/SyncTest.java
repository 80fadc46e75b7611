/*
 * Pairs a band through the Settings screens and checks that its synced steps reach both the
 * database and the home screen. pair is shared with SyncRangeTest and WatchModesTest, which set up
 * their FakeBand first and then call it.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.stubs.AccountServer;
import com.telnonex.stubs.band.FakeBand;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A sync after pairing moves the band's records into the database, and the home screen shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SyncTest {
    private static final String SERIAL = "00A1B2C3D4E5F621";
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

    /** Settings, My watch: pairs the band with this serial and goes back to the home screen. */
    static FakeBand pair(Host host, String serial) throws Exception {
        // Expects to start on the home screen and ends back there after pairing_button_next.
        host.click("extras_click_zone");
        host.click("Settings");
        host.click("My watch");
        host.click("pairing_button_start");
        // host.band is called only after pairing has started.
        FakeBand band = host.band(serial);
        // Pairing gets up to 25 seconds before the test fails with the screen dump.
        assertTrue(host.screen(), host.waitUntil(25, () -> host.shows("Pairing successful")));
        host.click("pairing_button_next");
        return band;
    }

    private String text(int id) {
        // A missing view throws NullPointerException, which is why the wait below checks
        // findViewById first.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void syncMovesTheBandsStepsIntoTheDatabaseAndHomeShowsThem() throws Exception {
        pair(host, SERIAL);
        // The step total the test expects the paired band to sync.
        int walk = Host.WALK_MINUTES * Host.WALK_STEPS_PER_MINUTE;
        assertTrue(host.screen(), host.waitUntil(20, () -> host.top().findViewById(R.id.value_activity) != null
                && text(R.id.value_activity).equals(walk * 100 / 10000 + "%")));

        Calendar today = Calendar.getInstance();
        assertEquals(walk, ABDatabase.database().activitySummaryForYearMonthDay(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), ABDefs.ABTimeMode.HOST_LOCAL).totalSteps());
        // The ring text shows the total with a grouping comma.
        assertTrue(host.screen(), host.waitUntil(5, () -> text(R.id.progress_ring_center_text).contains("3,000")));
    }
}
