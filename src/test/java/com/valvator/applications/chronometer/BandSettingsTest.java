/*
 * In one test, sets goals before pairing, pairs a FakeBand, and then checks each user setting
 * against what the fake band recorded. The checks cover the step and sleep goals, the sleep-site
 * control register, the hand steps, a firmware activation, and finally an empty device list after
 * unpairing. settings(row) always starts from the extras bar, and each block goes on from the
 * screen the previous one left. setUp calls Host.atMidday before the app starts, and tearDown
 * calls Host.ownTimeZone.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABHand;
import com.telnonex.activitystorage.SleepMeasurementSite;
import com.telnonex.stubs.AccountServer;
import com.telnonex.stubs.band.FakeBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the user sets for a paired watch reaches the band, and the watch details show and unpair it.
 * The app's library keeps its Bluetooth state in statics, which a second test in the same JVM
 * would find bound to the first test's adapter, so the jobs run in one test, on one pairing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class BandSettingsTest {
    private static final String SERIAL = "00A1B2C3D4E5F631";
    /** The band's control register that holds where it measures sleep (KitchenSync). */
    private static final int SLEEP_SITE_REGISTER = 55;
    private AccountServer server;
    private Host host;
    private FakeBand band;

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

    /**
     * Opens a Settings row from the extras zone, so it works from any Main screen that shows the
     * bottom bar.
     */
    private void settings(String row) throws Exception {
        host.click("extras_click_zone");
        host.click("Settings");
        host.click(row);
    }

    /** Drags a goal dial as a finger does, round to nine o'clock: three quarters of its range. */
    private void dragToNineOClock(String dial) throws Exception {
        View v = host.find(dial);
        // the dial takes its centre from its size less its padding
        float y = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 2f;
        // Moves along the horizontal centre line from the left edge up to just before the centre,
        // so the last point lies left of centre, at nine o'clock. With an inner size of 300 by
        // 300, for example, y is 150 and x runs from 0 to 149 in 150 moves.
        for (float x = 0; x < (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 2f; x++) {
            // Only ACTION_MOVE events are sent, with zero times, and each is recycled because
            // obtain draws from a shared pool.
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        host.settle();
    }

    /**
     * Returns false, instead of throwing, when the current activity has no view with this id.
     */
    private boolean shown(int id) {
        View v = host.top().findViewById(id);
        return v != null && v.isShown();
    }

    @Test
    public void settingsForAPairedWatchReachTheBand() throws Exception {
        // goals set before pairing go to the band with its first sync
        settings("Goals");
        dragToNineOClock("steps_ring");
        assertTrue(host.screen(), host.shows("15,000"));
        host.click("button_sleep");
        dragToNineOClock("sleep_ring");
        assertTrue(host.screen(), host.shows("9.0 hours"));
        host.back();
        // The goals set above are already stored, so the pairing sync carries them to the band.
        band = SyncTest.pair(host, SERIAL);
        // once synced, home shows the band's walk (of the 15,000-step goal), and may offer the firmware update: not now
        assertTrue(host.screen(), host.waitUntil(20, () -> host.shows("20%")));
        // The update offer may not appear, so a short wait of 3 keeps the test going either way.
        if (host.waitUntil(3, () -> host.shows(Host.string(R.string.ota_update_available_button_not_now)))) {
            host.click(Host.string(R.string.ota_update_available_button_not_now));
        }
        assertEquals(15000, band.goal().greenSolidThreshold);
        // The 9.0 hours set on the dial reach the band as 9 * 60 = 540 minutes.
        assertEquals(9 * 60, band.sleepGoalMinutes());

        // the sleep site chosen in Settings reaches the band with the sync that the change starts
        settings(Host.string(R.string.settings_sleep_setting));
        host.click("buttonPillowMode");
        // The expected value is boxed and put on the left, so equals is never called on the
        // register's reading.
        assertTrue(host.screen(), host.waitUntil(20, () -> Integer.valueOf(SleepMeasurementSite.PILLOW_CLIP.value())
                .equals(band.controlRegister(SLEEP_SITE_REGISTER))));

        // the watch details show the watch, and its model from the brand and model it advertises
        settings("My watch");
        assertTrue(host.screen(), host.shows(SERIAL));
        assertTrue(host.screen(), host.shows("AL-101"));
        // its help opens the FAQ page that the configuration names
        host.click("button_help");
        host.click("buttonHelpFAQ");
        // The name is fully qualified because the imported Robolectric Config annotation takes the
        // short name in this file.
        assertEquals(com.valvator.applications.chronometer.Config.getString("UrlFAQ"), shadowOf((WebView) host.find("webView")).getLastLoadedUrl());
        host.back();
        // Two Backs leave the FAQ page and the help screen and return to the watch details.
        host.back();
        assertTrue(host.screen(), host.shows(band.firmwareVersion()));

        // hand alignment: two steps clockwise for the hour hand, one back for the minute hand
        host.click("button_align_hands");
        host.click("align_hands_clockwise");
        host.click("align_hands_clockwise");
        host.click("button_minute");
        host.click("align_hands_counter_clockwise");
        host.click("button_save_alignment");
        // Saving reaches the band asynchronously. Clockwise clicks count up and counter-clockwise
        // clicks count down, so the minute hand ends at -1.
        assertTrue(host.waitUntil(5, () -> band.handSteps(ABHand.HOUR.value()) == 2));
        assertEquals(-1, band.handSteps(ABHand.MINUTE.value()));
        assertTrue(host.screen(), host.shows(SERIAL));

        // the firmware update runs to its end: the band runs the new version and the app says so
        String before = band.firmwareVersion();
        host.click("check_ota");
        host.click(Host.string(R.string.ota_update_available_button_details));
        host.click("ota_update_button_begin");
        assertTrue(host.screen(), host.waitUntil(40, () -> shown(R.id.ota_update_button_success)));
        // Exactly one activation shows the new image was applied once, and the changed version
        // string confirms it.
        assertEquals(1, band.activations());
        assertNotEquals(before, band.firmwareVersion());
        host.click("ota_update_button_success");
        settings("My watch");
        assertTrue(host.screen(), host.shows(band.firmwareVersion()));

        // unpair removes the watch
        host.click("button_unpair");
        host.click(Host.string(R.string.general_ok));
        // Unpairing removes the band asynchronously, so the test waits until the PRIORITY list is
        // empty.
        assertTrue(host.screen(), host.waitUntil(20, () -> ABDatabase.database()
                .deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true).length == 0));
    }
}
