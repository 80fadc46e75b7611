/*
 * Checks that pairing imports only band data inside the sync range chosen in General. The test
 * sets 3 days through the UI and fills a FakeBand with one minute of 100 steps seven days back and
 * another an hour back. It then pairs through SyncTest.pair and reads the daily step totals from
 * ABDatabase: today must reach 100 and the day a week ago must stay at 0.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.stubs.AccountServer;
import com.telnonex.stubs.band.FakeBand;
import com.telnonex.types.band.records.ABEpochRecord;
import com.telnonex.types.band.records.ABGmtRecord;
import com.telnonex.types.band.records.ABRecord;
import com.telnonex.types.band.records.ABStepRecord;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pairing takes the band's past data of the sync range set in General only. A class of its own, as
 * a second pairing in one JVM would find the library's Bluetooth statics bound to the first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SyncRangeTest {
    /**
     * Differs from the serials that SyncTest and WatchModesTest use.
     */
    private static final String SERIAL = "00A1B2C3D4E5F641";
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

    /** A minute of a hundred steps at this time: its epoch record (with the band's next record id), the phone's GMT offset, the slot. */
    private static ABRecord[] minuteOfSteps(long time, int recordId) {
        ABEpochRecord epoch = new ABEpochRecord();
        // Epoch timestamps are in seconds, so the int cast holds only until 2038.
        epoch.epochTimestamp = (int) time;
        epoch.recordId = recordId;
        ABGmtRecord gmt = new ABGmtRecord();
        // getOffset takes and returns milliseconds, hence the ×1000 and ÷1000; taking the offset
        // at that instant counts daylight saving for each record, e.g. 3600 for UTC+1.
        gmt.offsetFromGmtSecs = TimeZone.getDefault().getOffset(time * 1000) / 1000;
        ABStepRecord steps = new ABStepRecord();
        steps.offset = 60;
        steps.stepRecordType = ABStepRecord.SRT_ONE_MINUTE_SLOT;
        steps.measuredSteps = 100;
        return new ABRecord[] {epoch, gmt, steps};
    }

    private static int steps(Calendar day) {
        // Calendar months start at 0, so +1 turns January's 0 into 1 for the database.
        return ABDatabase.database().activitySummaryForYearMonthDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH), ABDefs.ABTimeMode.HOST_LOCAL).totalSteps();
    }

    @Test
    public void pairingTakesThePastDaysOfTheSyncRangeOnly() throws Exception {
        host.click("extras_click_zone");
        host.click("Settings");
        host.click("General");
        host.click("settings_button_sync_range");
        host.click("3 days");
        // the band holds a minute of steps of a week ago, then one of an hour ago
        long now = System.currentTimeMillis() / 1000;
        FakeBand band = FakeBand.inRange(SERIAL);
        // 7 × 86,400 = 604,800 seconds back, outside the 3-day range.
        band.addRecords(minuteOfSteps(now - 7 * 86400, 1));
        // An hour back, which the assertion below expects to count for today.
        band.addRecords(minuteOfSteps(now - 3600, 4));
        SyncTest.pair(host, SERIAL);

        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        // Waits until today's minute has arrived before the week-ago check, so a 0 there means the
        // old data was left out, not that the sync was still running.
        assertTrue(host.screen(), host.waitUntil(20, () -> steps(Calendar.getInstance()) == 100));
        assertEquals(0, steps(weekAgo));
    }
}
