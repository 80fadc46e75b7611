/*
 * Starts and stops the library twice against one simulated band that stays in range. The first run
 * stores the band's generator record, waits past the delayed sync-helper start, then terms and
 * checks that no helper is left for the serial. The second run must find that stored band and
 * authenticate to it within about 15 seconds, and after term it must release the band within about
 * 5 seconds. Each term sits in a finally block, so a failed assertion still shuts the library down
 * before the next step.
 */
package com.telnonex.activeband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Generator;
import com.telnonex.bandito.ChannelSelector;
import com.telnonex.stubs.band.FakeBand;
import com.telnonex.synchromesh.SyncHelperControl;
import com.telnonex.types.band.messages.AbMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library's start and end as the application does them: init opens the database,
 * starts the device finder and a sync helper for each paired band; term ends all of it.
 */
@RunWith(RobolectricTestRunner.class)
// The library alone, without the app's own start-up. SyncHelper names its log tag after the
// frame at a fixed depth of Thread.getStackTrace(), which on Android's runtime holds two more
// frames than on a JVM: instrumenting the package deepens its stack as the phone's does.
@Config(application = Application.class, instrumentedPackages = "com.telnonex.synchromesh")
public class LibraryLifecycleTest {
    /**
     * The stored generator and every sync-helper lookup use this serial, so they must match.
     */
    private static final String SERIAL = "00A1B2C3D4E5F611";

    @Test
    public void initStartsAndTermEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Turns the emulated Bluetooth adapter on before init; the device finder's state is
        // checked against READY right after.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The same band object is asked later whether it was authenticated and whether it is still
        // connected.
        FakeBand band = FakeBand.inRange(SERIAL);

        // The database name here must match the file whose existence is checked just below.
        assertEquals(ABResult.OK, ABLibrary.init(app, "database.db"));
        try {
            assertTrue("the database file is open", app.getDatabasePath("database.db").exists());
            assertEquals(ABDefs.ABDeviceFinderState.READY, ABWirelessDeviceFinder.getWirelessDeviceFinder().getDeviceFinderState());
            // no modem module here: band auto-detection is simply off
            ChannelSelector.getChannelSelector().enableAutoBandDetection(true);
            // a band paired earlier, stored as pairing stores it
            Generator gen = Generator.factory(FakeBand.HARDWARE_VERSION, SERIAL, AbMessage.AB_PROTOCOL_VERSION, "1.1.0",
                    new ActivityLocation(), band.address(), new byte[0]);
            // A positive result is taken to mean the record was stored.
            assertTrue(ActivityStoreInternal.getInstance().genStore().upsertGenerator(gen) > 0);
            // init starts the sync helpers 250 ms after it returns; a term before that would
            // leave them started after it
            Thread.sleep(400);
        } finally {
            ABLibrary.term();
        }
        // Even though the band was stored before the wait, term leaves no helper registered for
        // its serial.
        assertNull(SyncHelperControl.findSerial(SERIAL));

        // the next start finds the paired band in the database and its sync helper reaches it
        assertEquals(ABResult.OK, ABLibrary.init(app, "database.db"));
        try {
            assertNotNull("a sync helper for the paired band", SyncHelperControl.findSerial(SERIAL));
            // Polls every 100 ms for at most 150 rounds, about 15 seconds, and stops as soon as
            // the band reports authentication; the assertion below decides the outcome.
            for (int i = 0; i < 150 && !band.isAuthenticated(); i++) {
                Thread.sleep(100);
            }
            assertTrue("the sync helper found, connected and authenticated to the band", band.isAuthenticated());
        } finally {
            ABLibrary.term();
        }
        // Polls for disconnection the same way after term, up to 50 rounds of 100 ms, about 5
        // seconds.
        for (int i = 0; i < 50 && band.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse("term lets the band go", band.isConnected());
        assertNull(SyncHelperControl.findSerial(SERIAL));
        band.outOfRange();
    }
}
