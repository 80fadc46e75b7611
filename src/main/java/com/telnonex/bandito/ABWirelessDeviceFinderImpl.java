/*
 * Runs discovery and pairing of a new wireless band as a sequence of Events fed to a
 * PairingStateMachine, which calls back into the fsm_ methods here. Pairing requests and most band
 * and manager callbacks are turned into Events posted onto the single-thread wdfQueue. Timeouts
 * are scheduled on that same queue, and their Futures are kept in delayedEvents so
 * fsm_flush_delayed_events can cancel them when a step ends early. A scan keeps bands stronger
 * than the RSSI voting threshold in wirelessDeviceList, and a single remaining candidate becomes
 * wbTarget. wbTarget is connected, authenticated, asked for a button-press pairing and then saved
 * as a generator, with results reported to the ABBandEventListener through the central executor.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDefs.ABBandEventCode;
import com.telnonex.activeband.ABDefs.ABDeviceFinderState;
import com.telnonex.activeband.ABDefs.ABPairFailCode;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDeviceFinder;
import com.telnonex.activeband.BandStats;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.GenChannelType;
import com.telnonex.activitystorage.GenFetch;
import com.telnonex.activitystorage.GenSort;
import com.telnonex.activitystorage.GenStore;
import com.telnonex.activitystorage.GenType;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.GeneratorCursor;
import com.telnonex.bandito.PairingStateMachine.Events;
import com.telnonex.bandito.db.ABWirelessDeviceImpl;
import com.telnonex.bandwireless.WirelessAPICapabilities;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandListener;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerListener;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.ABServices;
import com.telnonex.synchromesh.ABServices.HelloInfo;
import com.telnonex.synchromesh.BandConfigData;
import com.telnonex.synchromesh.BandRegisterKeys;
import com.telnonex.synchromesh.SyncHelperControl;
import com.telnonex.types.FPError;
import com.telnonex.types.band.ProductionInfo;
import com.telnonex.types.band.messages.AbRequestWriteCommandReg;
import com.telnonex.types.band.messages.AbResponse;
import com.telnonex.types.commandstatus.CommandStatus;
import com.telnonex.types.commandstatus.CommandStatusBandConfigData;
import com.telnonex.types.commandstatus.CommandStatusPairingRequest;
import com.telnonex.types.commandstatus.CommandStatusShortData;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Finds nearby Active Band BLE devices and pairs with them.
 */
public class ABWirelessDeviceFinderImpl extends ABWirelessDeviceFinder implements WirelessBandListener, WirelessBandManagerListener {
    private static final Logger log = Logger.getLogger(ABWirelessDeviceFinderImpl.class);

    /**
     * Advertised names that are never copied onto a generator as its name; null and the empty
     * string are included so a band with no usable name keeps the generator's own name.
     */
    private static final ArrayList advertisedNamesToIgnore = new ArrayList();
    static {
        advertisedNamesToIgnore.add("_BLANK_");
        advertisedNamesToIgnore.add("UP24");
        advertisedNamesToIgnore.add("UP");
        advertisedNamesToIgnore.add("UP CC");
        advertisedNamesToIgnore.add("UP_CC");
        advertisedNamesToIgnore.add("UP MOVE");
        advertisedNamesToIgnore.add("");
        advertisedNamesToIgnore.add(null);
    }

    private static final double DEFAULT_RSSI_VOTING_THRESHOLD = -80.0;
    private static final int DEFAULT_SHAKE_TIMEOUT = 3;

    /**
     * Seconds allowed for a connect attempt before CONNECT_TIMEOUT is posted.
     */
    private static final int    PAIR_CONNECT_TIMEOUT        = 30;
    /**
     * Used twice: as the timeout sent to the band in the pairing request and as the delay before a
     * local PAIR_TIMEOUT event.
     */
    private static final int    PAIRING_TIMEOUT             = 16;
    /**
     * Seconds a pairing scan runs before SCAN_TIMEOUT ends it, unless discoveredWirelessBands ends
     * it sooner.
     */
    private static final int    VOTING_SCAN_LENGTH_SECS     = 10;

    // Sensitivity maps onto the RSSI range BASE-SPREAD .. BASE
    private static final int BASE = -55;
    /**
     * With BASE this gives thresholds from -59 at sensitivity 1 down to -95 at sensitivity 10, so
     * a higher sensitivity accepts weaker, more distant bands.
     */
    private static final int SPREAD = 40;

    /**
     * Lazily created by getWirelessDeviceFinderImpl and reset to null by destroy.
     */
    private static ABWirelessDeviceFinderImpl instance;

    /**
     * True from fsm_start_scan until the first non-empty discovery batch; a later batch holding
     * one band ends the scan at once.
     */
    private boolean firstScanResults;
    /**
     * Candidate bands for the current scan, filled and pruned by discoveredWirelessBands and read
     * by fsm_scan_timeout.
     */
    private ArrayList<WirelessBand> wirelessDeviceList;
    /**
     * The band chosen by fsm_scan_timeout; the connect, pair and cancel actions all work on it
     * until pairing ends.
     */
    private WirelessBand wbTarget;
    private ABBandEventListener bandEventListener;
    /**
     * Filled by rebirth_existing during fsm_start_pair and read by fsm_pair_ok to decide whether a
     * stored generator can be reused.
     */
    private Generator targetGenerator = new Generator();
    private double rssiVotingThreshold = DEFAULT_RSSI_VOTING_THRESHOLD;
    private int shakeTimeout = DEFAULT_SHAKE_TIMEOUT;
    /**
     * Held only while a scan runs: set by acquireWbm in fsm_start_scan and cleared by releaseWbm
     * when the scan ends.
     */
    private WirelessBandManager wbm;

    /**
     * Hardware platform id reported by a band in BSL mode; zero means none is pending, and
     * fsm_bsl_sign_on requires it to be non-zero.
     */
    private int targetPlatformId;

    /**
     * Futures of scheduled events; guarded by its own monitor because postAfter and the flush can
     * run on different threads.
     */
    private final ArrayList<Future> delayedEvents;

    /**
     * One worker thread, so posted and scheduled events reach the state machine one at a time, in
     * the order they become due.
     */
    private ExecutorLoggingService wdfQueue = new ExecutorLoggingService(Executors.newScheduledThreadPool(1));

    // ----------------------------------------------------------------------------------------

    public void setBandEventListener(ABBandEventListener l) {
        bandEventListener = l;
    }

    public ABDeviceFinderState getDeviceFinderState() {
        // Reads the band manager's state and converts it through its numeric value into the
        // finder's own state enum.
        return ABDeviceFinderState.fromValue(WBMAccess.getState().value());
    }

    /**
     * Creates the finder on the first call and returns the same object afterwards, until destroy
     * clears it.
     */
    public static ABWirelessDeviceFinder getWirelessDeviceFinderImpl() {
        if (null == instance)
            instance = new ABWirelessDeviceFinderImpl();
        return instance;
    }

    private ABWirelessDeviceFinderImpl() {
        // Registers for band manager state changes, delivered through wdfQueue, before the lists
        // exist.
        WBMAccess.setStateListener(this, wdfQueue);
        delayedEvents = new ArrayList<Future>();
        wirelessDeviceList = new ArrayList<WirelessBand>();

        // Debugging
        Logger.setLogLevel(Logger.Level.LOG_LEVEL_VERBOSE);
    }

    public void startDiscoveryAndPairOfNewDevice() {
        Logger.setLogLevel(Logger.Level.LOG_LEVEL_VERBOSE);

        WirelessAPICapabilities caps = WBMAccess.getCapabilities();

        // When the number of bands already paired has reached the platform's limit, the listener
        // is told and no scan starts.
        if (SyncHelperControl.get().wirelessDeviceCount() >= caps.getMaxSupportedBands()) {
            notify(ABBandEventCode.ABDF_MAX_BANDS_PAIRED, null);
        }
        else {
            // Scanning is started by the state machine, which calls fsm_start_scan from the queue
            // thread.
            post(Events.START_SCAN);
        }
    }

    public void cancel() {
        // The state machine picks the matching cancel action for whatever stage pairing is in.
        post(Events.CANCEL);
    }

    /**
     * Determines how close to the phone a band must be to join an existing group of bands.
     */
    @Override
    public void setRSSIVotingThreshold(double rssiVotingThreshold) {
        this.rssiVotingThreshold = rssiVotingThreshold;
    }

    public double getRSSIVotingThreshold() {
        return -1;

    }

    @Override
    public void setShakeTimeout(int shakeTimeout) {
    }

    /**
     * 1-10, 10=hottest
     * @param sensitivity
     */
    public void setSensitivity(int sensitivity) {
        log.info("setSensitivity( " + sensitivity + " )");
        if (1 <= sensitivity && sensitivity <= 10) {
            // Integer arithmetic: sensitivity 5 gives -55 - 200/10 = -75, sensitivity 3 gives -55
            // - 120/10 = -67; values outside 1..10 leave the threshold unchanged.
            int rssi = BASE - sensitivity*SPREAD/10;
            setRSSIVotingThreshold(rssi);
        }
    }

    public int getSensitivity() {
        final double rssi = getRSSIVotingThreshold();
        // Inverts the mapping used by setSensitivity: an rssi of -75 gives (-55 + 75) * 10 / 40 =
        // 5, and the cast truncates toward zero.
        int iSen = (int) ((BASE - (float) rssi) * 10 / SPREAD);
        // Clamps the result into 1..10, so any rssi above BASE reports 1 and any far below BASE -
        // SPREAD reports 10.
        iSen = Math.max(1, Math.min(iSen, 10));
        log.info("rssi %f returns sensitivity %d", rssi, iSen);
        return iSen;
    }

    public boolean deviceSupportsBle() {
        final ABDeviceFinderState state = ABDeviceFinderState.fromValue(WBMAccess.getState().value());
        // Any state other than UNSUPPORTED counts as supported, including states where the radio
        // is not ready.
        return state != ABDeviceFinderState.UNSUPPORTED;
    }

    public int getShakeTimeout() {
        return -1;
    }

    // ----------------------------------------------------------------------------------------
    private void notify(final ABBandEventCode cmd, final ABDevice device) {
        notify(cmd, device, null, null);
    }

    private void notify(final ABBandEventCode cmd, final ABDevice device,
                        final Object param1, final Object param2) {
        // The event is built on the caller's thread; only the delivery happens on the central
        // executor.
        final ABBandEvent bandEvent = ABBandEvent.createWithEvent(cmd, device, param1, param2);

        Runnable notifier = new Runnable() {
            @Override
            public void run() {
                // The listener is read when the task runs, so a listener cleared in the meantime,
                // as destroy does, gets nothing.
                if (bandEventListener != null) {
                    bandEventListener.bandEvent(bandEvent);
                }
            }
        };
        ExecutorLoggingService.getCentralExecutor().submit(notifier);
    }

    private void notifySync(final ABBandEventCode cmd, final ABDevice device,
            final Object param1, final Object param2) {
        final ABBandEvent bandEvent = ABBandEvent.createWithEvent(cmd, device, param1, param2);

        Runnable notifier = new Runnable() {
            @Override
            public void run() {
                bandEventListener.bandEvent(bandEvent);
            }
        };
        // Blocks the caller until the listener has handled the event; fsm_pair_ok uses this so the
        // listener sees a first-time pairing before the device is started.
        ExecutorLoggingService.getCentralExecutor().submitAndBlock(notifier);
    }

    private void notifyPF(final ABPairFailCode pairFailCode) {
        // Reports a pairing failure with only a fail code, delivered asynchronously like notify.
        final ABBandEvent bandEvent = ABBandEvent.createWithEvent(ABBandEventCode.ABDF_PAIRING_FAILED, pairFailCode);
        Runnable notifier = new Runnable() {
            public void run() {
                bandEventListener.bandEvent(bandEvent);
            }
        };
        ExecutorLoggingService.getCentralExecutor().submit(notifier);
    }

    private void notifyPFError(final ABResult result) {
        // Reports a pairing failure as ABRESULT_ERROR and carries the specific ABResult as the
        // detail.
        final ABBandEvent bandEvent = ABBandEvent.createWithEvent(ABBandEventCode.ABDF_PAIRING_FAILED,  ABPairFailCode.ABRESULT_ERROR, result);
        Runnable notifier = new Runnable() {
            public void run() {
                bandEventListener.bandEvent(bandEvent);
            }
        };
        ExecutorLoggingService.getCentralExecutor().submit(notifier);
    }

    // ----------------------------------------------------------------------------------------
    // Pairing state machine
    // ----------------------------------------------------------------------------------------

    private PairingStateMachine sm = new PairingStateMachine(this);
    /**
     * Every state machine event goes through wdfQueue, so processEvent never runs on two threads
     * at once and events keep the order they were posted in.
     */
    private void post(final Events event) {
        Runnable processor = new Runnable() {
            public void run() {
                sm.processEvent(event);
            }
       };
       wdfQueue.submit(processor);
    }

    /**
     * Schedules an event on wdfQueue and records its Future so fsm_flush_delayed_events can cancel
     * it when the awaited step completes first.
     */
    private void postAfter(int deltaTimeSecs, final Events event) {
        Runnable processor = new Runnable() {
            public void run() {
                if (event == Events.NOP) {
                    log.info("Delay block runs: Got NOP");
                }
                else {
                    log.info("Delay block runs: Posting delayed " + event.name());
                }
                sm.processEvent(event);
            }
        };
        // The Future is recorded after scheduling; a flush that runs between the two steps does
        // not see it.
        Future f = wdfQueue.schedule(processor, deltaTimeSecs, TimeUnit.SECONDS);
        synchronized (delayedEvents) {
            delayedEvents.add(f);
        }
    }


    // ----------------------------------------------------------------------------------------
    // WirelessBandManagerListener
    // --------------------------------------------- State updates from WBM

    /**
     * A change in Bluetooth Core Management state occurred (idle, ready, unavailable, unsupported).
     * @param manager
     */
    public void wirelessManagerDidUpdateState(WirelessBandManager manager) {
        // The listener is told asynchronously, while the sync helper is informed directly on the
        // calling thread.
        notify(ABBandEventCode.ABDF_STATE_CHANGE, null, ABDeviceFinderState.fromValue(manager.getState().value()), null);

        SyncHelperControl.get().wirelessManagerDidUpdateState(
                ABDeviceFinderState.fromValue(manager.getState().value()));
    }


    // --------------------------------------------- Wireless bands discovered

    /**
     * //!< When a connection is pending after retrieval, this will be the delegate method called.
     * @param wirelessBands
     */
    public void retrievedWirelessBands(ArrayList<WirelessBand> wirelessBands) {
    }

    /**
     * //!< This is the main discovery method used to find first time logins
     * @param bands
     */
    public void discoveredWirelessBands(ArrayList<WirelessBand> bands) {
        // A null list is treated like an empty one, and both are ignored.
        final int N = (bands != null) ? bands.size() : 0;

        if (N == 0) {
            return;

        } else if (!firstScanResults && N == 1) {
            // Short circuit if only one band goes by
            log.info("Short circuit with just one band showing up");

            // Clear whatever we had, and replace it with the only thing we saw.
            wirelessDeviceList.clear();
            // The lone band is accepted even if it is weaker than the voting threshold, because
            // this path skips the RSSI check.
            wirelessDeviceList.add(bands.get(0));

            // Now cancel all the other events and queue scan end now
            fsm_flush_delayed_events();
            // Ends the scan now instead of waiting for SCAN_TIMEOUT; the flush just before stops
            // the scheduled timeout from firing a second time.
            fsm_scan_timeout();

        } else {
            // Cleared on the first non-empty batch, so this branch always handles that batch, even
            // when it holds one band.
            firstScanResults = false;

            for (WirelessBand wb : bands) {
                log.info("Finder: looking at band %s @ %f", wb.getUUID(), wb.getRSSI());
                // Written as a negated comparison, so a NaN RSSI is rejected as well; a band that
                // drops to or below the threshold is removed even if an earlier batch added it.
                if (!(wb.getRSSI() > rssiVotingThreshold)) {
                    log.info("Rejecting %s @ %f", wb.getUUID(), wb.getRSSI());
                    wirelessDeviceList.remove(wb);
                } else if (!wirelessDeviceList.contains(wb)) {
                    log.info("Pairing scan adds %s @ %f", wb.getUUID(), wb.getRSSI());
                    wirelessDeviceList.add(wb);
                } else {
                    log.info("Already have " + wb.getUUID() + ", skipped");
                }
            }

            // With more than one candidate, stop now if the strongest one clearly wins
            if (wirelessDeviceList.size() > 1) {
                // Finds the strongest and second strongest candidates in one pass; for RSSIs -60,
                // -50, -55 in that order, best ends as -50 and second as -55.
                WirelessBand best = null;
                WirelessBand second = null;
                for (WirelessBand wb : wirelessDeviceList) {
                    if (best == null) {
                        best = wb;
                    } else if (wb.getRSSI() > best.getRSSI()) {
                        second = best;
                        best = wb;
                    } else if (second == null) {
                        second = wb;
                    } else if (wb.getRSSI() > second.getRSSI()) {
                        second = wb;
                    }
                }

                final double delta = best.getRSSI() - second.getRSSI();
                // The winner must beat the runner-up by more than 10: -50 against -65 is a delta
                // of 15 and wins, while -50 against -55 is a delta of 5 and ends the scan as too
                // many.
                if (delta > 10.0) {
                    log.info("Short circuit with one clear winner!");

                    // Clear whatever we had, and replace it with the winner.
                    wirelessDeviceList.clear();
                    wirelessDeviceList.add(best);

                    // Now cancel all the other events and queue scan end now
                    fsm_flush_delayed_events();
                    fsm_scan_timeout();

                } else {
                    log.info("Short circuit!");
                    fsm_flush_delayed_events();
                    // Does the same scan shutdown as fsm_scan_timeout, but reports TOO_MANY
                    // without picking a target.
                    post(Events.TOO_MANY);

                    wbm.stopScanningForWirelessBands();
                    releaseWbm();
                    SyncHelperControl.get().pairingScanEnd();
                }
            }
        }
    }

    // ----------- WirelessBand events  -----------

    /**
     * //< Bluetooth connection succeeded to Wireless Band.
     */
    public void connected(WirelessBand band) {
        log.info("Queue connect");
        // Connection results are only posted; the state machine decides which action follows.
        post(Events.CONNECTED);
    }
    /**
     * //< Bluetooth connection failed.
     * @param band         The Wireless Band that failed to connect.
     */
    public void connectingFailed(WirelessBand band) {
        log.info("Queue failed to connect");
        // A failed connect is posted as DISCONNECTED, the same event as a real disconnect.
        post(Events.DISCONNECTED);
    }
    /**
     * //< Bluetooth authentication succeeded to Wireless Band.
     * @param wb                The Wireless Band to authenticate.
     * @param authResponse      The command status response to authentication.
     */
    public void authenticationResponse(final WirelessBand wb, final CommandStatus authResponse) {
        // Runs on its own thread because the channel write blocks for up to its timeout, and its
        // result comes back as a posted event through authenticated.
        Thread t = new Thread() {
            public void run() {

                {
                    // Waits 100 ms before writing; an interrupted sleep is ignored and the write
                    // still happens.
                    int millis = 100;
                    try {
                        sleep(millis);
                    }
                    catch (InterruptedException e) {
                    }
                }

                final ABWirelessChannel channel = new ABWirelessChannel(wb);
                channel.setStats(new BandStats());
                final int ABRCR_TIMEOUT = 5;
                // The band's authentication response is written back to it as a command register
                // write, with a 5 second timeout.
                final AbRequestWriteCommandReg pdu = new AbRequestWriteCommandReg(authResponse);
                final AbResponse[] pRsp = new AbResponse[1];
                // Success means only that the write returned NOERR; the response stored in pRsp is
                // not examined.
                boolean rc = channel.write(pdu, pRsp, ABRCR_TIMEOUT) == FPError.NOERR;
                log.debug("Authenticated %s with Band:[%s]", (rc ? "SUCCESS" : "FAIL ("+rc+")"), wb.getUUID());
                authenticated(wb, rc);
            }
        };
        t.start();
    }
    /**
     * //< Device disconnected, or receiving bluetooth advertisements stopped for some other reason.
     * @param band                 The Wireless Band disconnected or nil if unintentional.
     * @param intentional               Whether disconnect was the result of a Wireless Band Manager command.
     */
    public void disconnected(WirelessBand band, boolean intentional) {
        log.info("Queue disconnect");
        // Both intentional and unintentional disconnects post the same event.
        post(Events.DISCONNECTED);
    }
    /**
     * A block received by a Wireless Band was passed to this delegate. The UUID of the
     * Wireless Band is given.
     * @param wb                                  The Wireless Band receiving the communication.
     * @param commandStatus                        The command status block received.
     */
    public void receivedFrom(WirelessBand wb, CommandStatus commandStatus) {
        if (commandStatus == null) {
            log.error("receivedFrom got a null CommandStatus");
        } else {
            log.info("receivedFromWirelessBand: " + commandStatus);

            // Band config data
            if (8210 == commandStatus.id) {
                // The payload is cast on the assumption that this id always carries band config
                // data.
                CommandStatusBandConfigData d = (CommandStatusBandConfigData) commandStatus.data;
                BandConfigData wrapper = new BandConfigData(d);
                log.info("Got band config: " + wrapper.toString());

                // Only a band in BSL mode triggers a step here; any other config data is just
                // logged.
                if (wrapper.inBSL()) {
                    log.info("Target pair device is in BSL mode. Oh noes!");

                    // Remember this because we may have to tell ABS
                    targetPlatformId = wrapper.hwPlatformId();

                    this.post(Events.BSL_SIGN_ON);
                }
            // Pairing result from the band
            } else if (8196 == commandStatus.id) {
                CommandStatusShortData s = (CommandStatusShortData) commandStatus.data;
                // The band's short value is read as an ABError; NOERR means the user pressed the
                // band's button.
                ABError rc = ABError.getErrorFromCode(s.shortValue);
                if (rc == ABError.NOERR) {
                    this.log.info("See band button press");
                    post(Events.BAND_PAIR_ACTION);
                } else {
                    log.info("Band says pair failed (" + rc + "). Post PAIR_TIMEOUT to end things.");
                    // Cancels the pending PAIR_TIMEOUT from fsm_start_pair so the failure is
                    // reported only once, by the event posted next.
                    fsm_flush_delayed_events();   // Delete pending delayed POSTs
                    post(Events.PAIR_TIMEOUT);
                 }
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // -------------------------------------------- Internal flow ------------------------------
    //------------------------------------------------------------------------------------------

    private void authenticated(WirelessBand band, boolean success) {
        log.info("See authenticated: "+success);
        if (success) {
            this.post(Events.AUTH_OK);
        }
        else {
            log.error("Authentication FAILED");
            // The pending CONNECT_TIMEOUT is cancelled and posted at once instead, so a failed
            // authentication goes down the connect-timeout path.
            fsm_flush_delayed_events();     // Deletes connect timeout POST
            post(Events.CONNECT_TIMEOUT);
        }
    }


    private void releaseWbm() {
        // Pairs with acquireWbm; the field is cleared so nothing uses the released manager
        // afterwards.
        WBMAccess.releaseWirelessBandManager(this, wdfQueue);
        wbm = null;
    }

    private boolean generatorOk(Generator rec) {
        // A generator counts as usable when it exists and has a defined type; fsm_pair_ok uses
        // this to choose between reusing and creating.
        return rec != null && rec.type() != GenType.UNDEFINED;
    }


    /**
     * Looks up an existing BLE generator for the connected band's serial number and, if the band's
     * filesystem UUID still matches, reuses it with the new BLE MAC address.
     *
     * @param  blePeripheralUUID The BLE address of the connected band
     * @param  abServices        Open services on the connected band
     * @param  outGen            Receives the rebirthed generator
     * @param  outValid          outValid[0] is set when the existing generator was still valid
     *
     * @return                True if a generator has been rebirthed, false otherwise.
     */
    private boolean rebirth_existing(String blePeripheralUUID, ABServices abServices, Generator outGen, boolean outValid[]) {
        log.info("Run rebirther");

        // outValid and outGen are reset first, so the caller sees a cleared generator whenever no
        // rebirth happens.
        outValid[0] = false;   // Assume not resurrected
        outGen.clear();
        boolean bRet = false;

        // 1. Get the serial number
        String strSerial = abServices.getDeviceSerialNumber( new ABServices.HowTo(new int[]{45}));
        // An empty serial ends the lookup; no database query is made.
        if (strSerial.length() != 0) {

            ActivityStoreInternal asi = ABDatabaseImpl.getSingleton().astore();
            GenStore gs = asi.genStore();

            // Get existing generator from this serial number from this origin
            ArrayList<GenChannelType> origin = new ArrayList<GenChannelType>(1);
            origin.add(GenChannelType.BLE);
            // Queries the stored BLE-origin generators for this serial, sorted by creation time,
            // and only the cursor's first entry is used.
            GeneratorCursor genCurs = gs.getGenerators(null, origin, 0, strSerial, GenFetch.ALL, GenSort.CREATE_TIME, true, 1);
            Generator genExisting = genCurs.first();
            // The cursor is closed before any band I/O, so no database cursor stays open across
            // the register read.
            genCurs.close();

            // 2. Exists?
            if (genExisting != null && generatorOk(genExisting)) {

                // 3. Read the filesystem UUID control register from the band
                int wBandUUID[] = new int[1];
                ABError xErr = abServices.getControlRegister(BandRegisterKeys.FP_REGISTER_FILESYS_UUID, wBandUUID, new ABServices.HowTo(new int[]{2}));
                // A failed read and a filesystem UUID of zero are both treated as a read error.
                if (xErr == ABError.NOERR && wBandUUID[0] != 0) {
                    // 4. Filesystem UUID matches?
                    if (genExisting.uuidFs() == wBandUUID[0]) {
                        if (genExisting.invalid() == false) {
                            // 5. Generator not reset.
                            // Just replace the peripheral BLE mac address of this one
                            genExisting.setBleMacAddress(blePeripheralUUID);
                            outValid[0] = true;
                            outGen.assign(genExisting);
                            bRet = true;
                            log.info("Rebirthed VALID generator %d - %s -'%s' with new BLE mac %s",
                                    genExisting.dbid(), genExisting.serial(), genExisting.name(), genExisting.bleMacAddress());
                        } else {

                            // Build a new generator from the invalid old one
                            outGen.rebirthBleFrom(genExisting, blePeripheralUUID);
                            bRet = true;
                            log.info("Used INVALID old generator %d - %s - '%s' to make new generator. Record id %d BLE UUID: %s Priority %d",
                                    genExisting.dbid(), genExisting.serial(), genExisting.name(),
                                    outGen.lastRecordId(), outGen.bleMacAddress(), outGen.priority());
                        }
                    } else {
                        log.info("Filesystem UUID mismatch. Band "+strSerial+" was reset");
                    }
                } else {
                    log.error("I/O Error getting FS UUID from band "+strSerial);
                }
            } else {
                log.info("No existing generator with serial "+strSerial);
            }
        } else {
            log.info("Could not get serial number of connected band");
        }

        if (!bRet) {
            log.info("No rebirth occured");
        }

        return bRet;
    }


    /**
     * Shut down device finder and remove it from WBM listeners
     */
    public void destroy() {
        // Cancels any pending timeouts before the queue is shut down.
        fsm_flush_delayed_events();
        WBMAccess.setStateListener(null, null);
        bandEventListener = null;
        wbm = null;
        wirelessDeviceList.clear();
        wirelessDeviceList = null;
        wbTarget = null;
        targetGenerator = null;
        sm = null;
        delayedEvents.clear();
        // Stops the queue thread and drops queued events; the object is not usable afterward, and
        // the next getWirelessDeviceFinderImpl call builds a new finder.
        wdfQueue.shutdownNow();
        wdfQueue = null;
        instance = null;
    }


    //------------------------------------------------------------------------------------------
    //------------------------------------------ FSM Actions ----------------------------------
    //------------------------------------------------------------------------------------------

    void fsm_flush_delayed_events() {
        log.info("Flush");
        synchronized (delayedEvents) {
            final int N = delayedEvents.size();
            // Walks backwards so that removing index i does not shift entries that are still to be
            // visited.
            for (int i=N-1; i>=0; --i) {
                Future f = delayedEvents.get(i);
                if (! (f.isDone() || f.isCancelled())) {
                    // A pending Future is cancelled without interrupting a running task and stays
                    // in the list; a later flush removes it once it reports done or cancelled.
                    f.cancel(false);
                }
                else {
                    delayedEvents.remove(i);
                }
            }
        }
    }

    void fsm_no_bands() {
        notifyPF(ABPairFailCode.NO_BANDS_FOUND);
    }

    void fsm_too_many() {
        notifyPF(ABPairFailCode.TOO_MANY_BANDS_FOUND);
    }

    void fsm_cancel_scan() {
        wbm.stopScanningForWirelessBands();
        releaseWbm();
        SyncHelperControl.get().pairingScanEnd();

        log.info("Scan cancelled");
        notify(ABBandEventCode.ABDF_CANCELED, null, null, null);
    }

    void fsm_start_scan() {

        // Scanning needs the manager to be READY; in any other state the failure is reported and
        // the machine is sent back out.
        if (ABDeviceFinderState.fromValue(WBMAccess.getState().value()) != ABDeviceFinderState.READY) {
            log.error("WBM NOT READY! State="+WBMAccess.getState());
            // UNSUPPORTED is reported as an unsupported device, and any other non-ready state is
            // reported as no communication.
            notifyPFError((ABDeviceFinderState.fromValue(WBMAccess.getState().value()) == ABDeviceFinderState.UNSUPPORTED) ? ABResult.UNSUPPORTED_DEVICE : ABResult.NOCOMM);
            post(Events.CANCEL);    // This move us back out to IDLE
        }
        else {

            log.info("Start scan for new wireless band");
            // Starts each scan with no candidates left over from an earlier one.
            wirelessDeviceList.clear();

            SyncHelperControl.get().pairingScanStart();
            acquireWbm();

            // Set before scanning starts so the first discovery batch is handled as a first batch.
            firstScanResults = true;
            wbm.scanForWirelessBands();

            // Then, schedule our end of scan in our state machine
            postAfter(VOTING_SCAN_LENGTH_SECS, Events.SCAN_TIMEOUT);
        }
    }

    void fsm_scan_timeout() {
        log.info("Scan complete");
        // Also called directly from discoveredWirelessBands to end a scan early, so it must
        // tolerate running before the scheduled SCAN_TIMEOUT.
        wbm.stopScanningForWirelessBands();
        releaseWbm();

        SyncHelperControl.get().pairingScanEnd();

        // Exactly one candidate can be paired; zero and more than one each end the attempt with
        // their own event.
        if (wirelessDeviceList.size() == 0) {
            log.info("No bands found");
            post(Events.NO_BANDS);
        } else if (wirelessDeviceList.size() != 1) {
            log.info("Too many this time around");
            post(Events.TOO_MANY);

        } else {
            WirelessBand wb = wirelessDeviceList.get(0);
            // The chosen band is reserved and then gets this finder as its band listener, with its
            // callbacks delivered on wdfQueue.
            wb.reserve();
            String candidateUuid = wb.getUUID();
            log.info("Pair target: '%s' (advertised: '%s')", candidateUuid, wb.getName());
            wbTarget = wb;
            wbTarget.setBandListener(this);
            wbTarget.setUserExecutor(wdfQueue);
            log.info("Target WB delegate set to WDF");

            post(Events.WB_FOUND);
        }
    }

    void fsm_start_pair_connect() {
        if (wbTarget == null) {
            log.warn("wireless band is null in start_pair_connect");
        }
        // Brand and model are sent to the listener only when both are known, meaning neither is
        // -1; otherwise both parameters are null.
        final boolean hasBrandModel = wbTarget != null && wbTarget.brandId != -1 && wbTarget.modelId != -1;
        final Integer param1 = hasBrandModel ? new Integer(wbTarget.brandId) : null;
        final Integer param2 = hasBrandModel ? new Integer(wbTarget.modelId) : null;

        log.info("Pair START CONNECT");
        // Removes delayed events left from the scan before the connect timeout is scheduled.
        fsm_flush_delayed_events();
        notify(ABBandEventCode.ABDF_CONNECTING, null, param1, param2);

        // The timeout is scheduled before connect() is called, so a connect that stalls is always
        // ended by CONNECT_TIMEOUT.
        postAfter(PAIR_CONNECT_TIMEOUT, Events.CONNECT_TIMEOUT);

        wbTarget.connect();
    }

    void fsm_start_pair_connect_retry() {
        if (wbTarget == null) {
            log.warn("wireless band is null in start_pair_connect_retry");
        }
        final boolean hasBrandModel = wbTarget != null && wbTarget.brandId != -1 && wbTarget.modelId != -1;
        final Integer param1 = hasBrandModel ? new Integer(wbTarget.brandId) : null;
        final Integer param2 = hasBrandModel ? new Integer(wbTarget.modelId) : null;

        // Cancels the previous attempt's CONNECT_TIMEOUT so only the new attempt's timeout
        // remains.
        fsm_flush_delayed_events();
        log.info("Pair RE-START CONNECT");

        notify(ABBandEventCode.ABDF_CONNECTING, null, param1, param2);
        postAfter(PAIR_CONNECT_TIMEOUT, Events.CONNECT_TIMEOUT);
        wbTarget.connect();
    }

    void fsm_connect_timeout() {
        if (wbTarget == null) {
            log.warn("wireless band is null in connect_timeout");
        }
        log.info("Pair CONNECT TIMEOUT");
        // The band is disconnected here; the failure is reported only as a connect timeout.
        wbTarget.disconnect();
        notifyPF(ABPairFailCode.CONNECT_TIMEOUT);
    }

    void fsm_cancel_connect() {
        if (wbTarget == null) {
            log.warn("wireless band is null in cancel_connect");
        }
        log.info("Pair CONNECT CANCEL");
        // Cancels the pending CONNECT_TIMEOUT so it cannot fire after the user cancels.
        fsm_flush_delayed_events();

        wbTarget.disconnect();
        notify(ABBandEventCode.ABDF_CANCELED, null, null, null);
    }


    /**
     * Initiate button press request to user to start pairing
     */
    void fsm_start_pair() {
        if (wbTarget == null) {
            log.warn("wireless band is null in start_pair");
        }
        // Cancels the connect timeout, since the band is connected by the time pairing starts.
        fsm_flush_delayed_events();
        final ABWirelessChannel channel = new ABWirelessChannel(wbTarget);
        channel.setStats(new BandStats());
        if (channel == null) {
            this.post(Events.PAIR_TIMEOUT);
        } else {
            ABServices svcs = new ABServices(channel, ABServices.PlatformType.ON_IPHONE);
            // If the band's services cannot be opened, the attempt ends as a pairing timeout.
            if (svcs.open() != ABError.NOERR) {
                this.post(Events.PAIR_TIMEOUT);
            } else {
                // Try to reuse an existing generator for this band
                boolean wasValid[] = new boolean[1];
                // Runs before the pairing request so targetGenerator is ready for fsm_pair_ok; the
                // band's serial and filesystem UUID are read over the open services.
                rebirth_existing(wbTarget.getUUID(), svcs, targetGenerator, wasValid);

                CommandStatus cs = new CommandStatus();
                cs.id = 0x1004;
                // Asks the band to wait for a button press; the outcome comes back through
                // receivedFrom as BAND_PAIR_ACTION or a failure.
                CommandStatusPairingRequest pairReq = new CommandStatusPairingRequest(CommandStatusPairingRequest.PairingType.BUTTON_PRESS);
                pairReq.timeoutS = PAIRING_TIMEOUT;
                pairReq.param = 1;
                cs.data = pairReq;
                ABError err;

                // Get branding for UX
                final boolean hasBrandModel = wbTarget != null && wbTarget.brandId != -1 && wbTarget.modelId != -1;
                final Integer param1 = hasBrandModel ? new Integer(wbTarget.brandId) : null;
                final Integer param2 = hasBrandModel ? new Integer(wbTarget.modelId) : null;


                err = svcs.writeCommandReg(cs, svcs.howTo(5));
                if (err != ABError.NOERR) {
                    log.error("Error writing command reg to start pairing. Post timeout. " + err);
                    post(Events.PAIR_TIMEOUT);
                } else {
                    // The local timer uses the same number of seconds as the band's own timeout.
                    postAfter(PAIRING_TIMEOUT, Events.PAIR_TIMEOUT);
                    notify(ABBandEventCode.ABDF_PAIRING_START, null, param1, param2);
                }
                // Services are closed whether or not the pairing request was written.
                svcs.close();
            }
        }
    }


    void fsm_pair_ok() {
        if (wbTarget == null) {
            log.warn("wireless band is null in pair_ok");
        }
        log.info("Pair OK");

        // Disable all the delays
        fsm_flush_delayed_events();
        // Two paths follow: a generator recovered by rebirth_existing is saved again, or a fresh
        // one is built from the band's hello information.
        ActivityStoreInternal asi = ABDatabaseImpl.getSingleton().astore();
        ABWirelessDeviceImpl ret = null;
        boolean inaugural = false;

        // Already have first generator from rebirth
        if (generatorOk(targetGenerator)) {

            final String name = wbTarget.getName();
            // An advertised name in the ignore list, including null and empty, leaves the
            // generator's existing name unchanged.
            if (!advertisedNamesToIgnore.contains(name)) {
                targetGenerator.setName(name);
            }
            // Save it in database
            DataAccessManager dam = new DataAccessManager(asi);
            // The device is created only if the save succeeds; a failed save leaves ret null,
            // which is reported as DB_ERROR.
            if (dam.saveMaybeNewBLEGenerator(targetGenerator)) {
                ret = ABWirelessDeviceImpl.createWithGenerator(targetGenerator, wbTarget);
            }

        } else {

            final ABWirelessChannel channel = new ABWirelessChannel(wbTarget);
            channel.setStats(new BandStats());
            if (channel != null) {
                ABServices svcs = new ABServices(channel, ABServices.PlatformType.ON_IPHONE);
                if (svcs.open() == ABError.NOERR) {
                    HelloInfo info = new HelloInfo();
                    // A failed hello or register read leaves ret null, so the attempt ends with
                    // DB_ERROR.
                    if (svcs.hello(info, false, new ABServices.HowTo[]{}) == ABError.NOERR) {
                        // In memory generator without an ABS database record destined for the database
                        if (wbTarget == null || wbTarget.getUUID().length() == 0) {
                            log.warn("Don't have a valid generator. Target is null or UUID is empty");
                        }
                        Generator gen = Generator.factory(
                                info.bandHardwareVersion, info.deviceSerialNumber,
                                info.deviceProtocolVersion, info.firmwareVersionStr(),
                                new ActivityLocation(),
                                wbTarget.getUUID(),
                                info.pduBits);

                        if (!gen.ok()) {
                            // Throws instead of reporting an error when the generator built from
                            // hello info is not ok.
                            throw new AssertionError("Pair OK but Generator not OK");
                        }
                        int wBandUUID[] = new int[1];
                        // Filesystem UUID control register
                        if (svcs.getControlRegister(BandRegisterKeys.FP_REGISTER_FILESYS_UUID, wBandUUID, new ABServices.HowTo(new int[]{5})) == ABError.NOERR) {
                            // Stores the band's filesystem UUID so a later pairing can tell, in
                            // rebirth_existing, whether the band was reset.
                            gen.setUuidFs(wBandUUID[0]);

                            final String name = wbTarget.getName();
                            if (!advertisedNamesToIgnore.contains(name)) {
                                gen.setName(name);
                            }
                            if (wbTarget.brandId != -1 && wbTarget.modelId != -1) {
                                ProductionInfo prodInfo = gen.productionInfo();

                                // Rebuilds the production info with the advertised brand and
                                // model, keeping the date, hardware revision and test info
                                // unchanged.
                                prodInfo.assign(prodInfo.year(), prodInfo.month(), prodInfo.day(), prodInfo.hardwareRevision(),
                                        wbTarget.brandId, prodInfo.testInfo(), wbTarget.modelId);

                                gen.setProductionInfo(prodInfo);
                            }

                            // Save it!!!
                            DataAccessManager dam = new DataAccessManager(asi);
                            if (dam.saveMaybeNewBLEGenerator(gen)) {
                                ret = ABWirelessDeviceImpl.createWithGenerator(gen, wbTarget);
                                // Marks a generator created for the first time, which decides the
                                // synchronous notification below.
                                inaugural = true;
                            }
                        }
                    }
                    svcs.close();
                }
            }
        }

        if (ret == null) {

            notifyPFError(ABResult.DB_ERROR);

        } else if (inaugural) {

            // A first pairing is delivered synchronously with TRUE as the first parameter, so the
            // listener has handled it before begin() starts the device.
            notifySync(ABBandEventCode.ABDF_PAIRING_SUCCESSFUL, ret, Boolean.TRUE, null);

            ret.begin();

        } else {

            // A reused generator is reported asynchronously with no extra parameters, and the
            // device starts without waiting for the listener.
            notify(ABBandEventCode.ABDF_PAIRING_SUCCESSFUL, ret, null, null);

            if (ret != null) {
                ret.begin();
            }
        }

        // Clears the per-attempt state so the next pairing starts without a stale generator,
        // platform id or target.
        targetGenerator.clear();
        targetPlatformId = 0;
        wbTarget = null;
    }

    void fsm_pair_timeout() {
        if (wbTarget == null) {
            log.warn("wireless band is null in pair_timeout");
        }
        log.info("Pair TIMEOUT");

        notifyPF(ABPairFailCode.PAIR_TIMEOUT);
        // The band is disconnected only if one is still set.
        if (wbTarget != null) wbTarget.disconnect();
    }

    void fsm_cancel_pairing() {
        if (wbTarget == null) {
            log.warn("wireless band is null in cancel_pairing");
        }
        // Cancels the pending PAIR_TIMEOUT so it cannot fire after the user cancels.
        fsm_flush_delayed_events();
        log.info("Pair CANCEL by user");

        notify(ABBandEventCode.ABDF_CANCELED, null, null, null);
        wbTarget.disconnect();
    }

    void fsm_disconnect_to_idle() {
        // Release the target band
        log.info("Tell core control to STOP. Release target");

        // Detaching the listener and executor stops further band callbacks from reaching this
        // finder once the target is released.
        wbTarget.setBandListener(null);
        wbTarget.setUserExecutor(null);

        wbTarget = null;
    }

    /**
     * The band signed on in BSL mode: build a provisional generator for it and hand a
     * recovery device to the listener so its firmware can be updated.
     */
    void fsm_bsl_sign_on() {
        if (wbTarget == null) {
            log.warn("wireless band is null in start_pair_connect");
        }
        log.info("Pair BSL SIGN ON");
        fsm_flush_delayed_events();

        // The platform id must have been recorded by receivedFrom from the band's config data.
        if (targetPlatformId == 0) {
            throw new AssertionError("targetPlatformId has not been set in fsm_bsl_sign_on");
        }

        HelloInfo info = new HelloInfo();
        // The hello info is filled in locally rather than read from the band, using the BLE UUID
        // as its serial number.
        info.deviceProtocolVersion = 13;
        info.bandHardwareVersion = (byte) targetPlatformId;
        info.deviceSerialNumber = wbTarget.getUUID();

        // We have already serviced this request
        targetPlatformId = 0;

        // This is an in-memory generator
        Generator gen = Generator.factory(
                            info.bandHardwareVersion, info.deviceSerialNumber,
                            info.deviceProtocolVersion, info.firmwareVersionStr(),
                            new ActivityLocation(),
                            wbTarget.getUUID(), info.pduBits);

        if (!gen.ok()) {
            log.error("COULD NOT MAKE PROVISIONAL GENERATOR FOR BSL DEVICE PAIR");

            notifyPFError(ABResult.DB_ERROR);

        } else {
            gen.setName("Recovering Device");

            // The recovery device is started before the listener is told, so it is already running
            // when the firmware update request arrives.
            ABWirelessDeviceImpl dev = ABWirelessDeviceImpl.createForRecovery(gen, wbTarget);
            dev.begin();

            notify(ABBandEventCode.ABDF_FIRMWARE_UPDATE_REQUIRED, dev, null, null);

            // The target is handed over to the recovery device, so this finder keeps no reference
            // to it.
            wbTarget = null;
        }
    }




    private void acquireWbm() {
        // Acquired at scan start with this finder as listener and wdfQueue as its executor;
        // releaseWbm must balance it.
        wbm = WBMAccess.acquireWirelessBandManager(this, wdfQueue);
    }

}
