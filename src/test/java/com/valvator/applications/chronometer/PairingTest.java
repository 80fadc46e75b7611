/*
 * Drives the first-run pairing flow end to end against a FakeBand and a per-test AccountServer,
 * then checks both the screen flow and what ABDatabase stored. The test taps through Intro,
 * registers the band, starts pairing, waits for the success text, inspects the stored device list
 * through paired(), and finally checks where Next leads.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.stubs.AccountServer;
import com.telnonex.stubs.band.FakeBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing a watch on the first run: the app finds the band, pairs with it and stores it. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final String SERIAL = "00A1B2C3D4E5F611";
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        // Each test starts its own server on the same fixed port; stopping it in stopServer lets
        // the next test start another one.
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ABDevice[] paired() {
        return ABDatabase.database().deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
    }

    @Test
    public void firstRunPairingFindsPairsAndStoresTheWatch() throws Exception {
        Host host = new Host().start();
        assertTrue(host.screen(), host.top() instanceof Intro);
        host.click("start");
        // The band is registered before the pairing button is pressed, so it already exists when
        // pairing begins.
        FakeBand band = host.band(SERIAL);
        host.click("pairing_button_start");
        // Polls up to 25 units for the success text; host.screen() becomes the failure message, so
        // a timeout shows what was on screen instead.
        assertTrue(host.screen(), host.waitUntil(25, () -> host.shows("Pairing successful")));

        // Exactly one request is expected; a retried or repeated pairing would count two and fail
        // here.
        assertEquals("the band was asked for the pairing gesture", 1, band.pairingRequests());
        ABDevice[] devices = paired();
        assertEquals(1, devices.length);
        assertEquals(SERIAL, devices[0].serialNumber());
        assertEquals(FakeBand.HARDWARE_VERSION, devices[0].hardwareVersion());

        // a watch is paired now: Next goes on to the setup wizard, not back to the intro
        host.click("pairing_button_next");
        assertTrue(host.screen(), host.top() instanceof WizardActivity);
    }
}
