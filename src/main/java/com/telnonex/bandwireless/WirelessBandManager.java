/*
 * Keeps each band in one of three lists (pending connection, connected or parked), plus a
 * synchronized list of bands waiting to disconnect, and reports state changes to a single
 * listener. connectToWirelessBand adds a band to the pending list and then calls connectDevice,
 * which a platform subclass overrides. This base version of connectDevice removes the band again
 * and fails the attempt at once. Lookups by address search all three lists, and shutdown empties
 * them and drops the listener.
 */
package com.telnonex.bandwireless;

import com.telnonex.bandwireless.android.AndroidWirelessBandManager;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Platform independent part of the manager of all bands: keeps the bands that are pending a
 * connection, connected or parked, and reports to one WirelessBandManagerListener.
 */
public abstract class WirelessBandManager
{
	private static final Logger log = Logger.getLogger(WirelessBandManager.class);

	/**
	 * False for a platform without Bluetooth LE; such a manager reports UNSUPPORTED.
	 */
	private final boolean supported;

	protected WirelessAPICapabilities capabilities;
	protected WirelessBandManagerListener managerListener;
	protected ExecutorLoggingService mUserDispatchQueue;
	/**
	 * Read by getState(); this class never sets it.
	 */
	protected boolean mReady;
	protected ArrayList<String> mValidUUIDs;
	protected ArrayList<WirelessBand> mPendingConnectBands = new ArrayList<WirelessBand>();
	protected ArrayList<WirelessBand> mConnectedBands = new ArrayList<WirelessBand>();
	protected ArrayList<WirelessBand> mParkedBands = new ArrayList<WirelessBand>();
	/**
	 * The only list wrapped with Collections.synchronizedList; the other lists have no locking in
	 * this class.
	 */
	protected List<WirelessBand> bandsPendingDisconnect = Collections.synchronizedList(new ArrayList<WirelessBand>());
	protected int unknownRemovalCount;
	protected Future<?> connectFuture;

	protected WirelessBandManager()
	{
		this(true);
	}

	protected WirelessBandManager(boolean supported)
	{
		this.supported = supported;
	}

	/**
	 * The manager for this platform: the Android one where the Android Bluetooth classes load,
	 * otherwise a DummyBandManager.
	 */
	public static WirelessBandManager getNewWirelessBandManager()
	{
		// Only the Android platform gets a real manager; every other value of PLATFORM gets a
		// DummyBandManager.
		if (BleAPI.PLATFORM == BleAPI.Android)
			return new AndroidWirelessBandManager();
		return new DummyBandManager();
	}

	public WirelessBandManagerState getState()
	{
		// An unsupported platform reports UNSUPPORTED whatever mReady holds.
		if (!supported)
			return WirelessBandManagerState.UNSUPPORTED;
		return mReady ? WirelessBandManagerState.READY : WirelessBandManagerState.POWERED_OFF;
	}

	public void shutdown()
	{
		// Nulling the listener first makes later notifyState calls return before queuing anything.
		// Unlike cleanupBands, the bands are not shut down here, only forgotten.
		managerListener = null;
		mPendingConnectBands.clear();
		mConnectedBands.clear();
		mParkedBands.clear();
		bandsPendingDisconnect.clear();
	}

	/**
	 * Shuts down every band in the list and empties it.
	 */
	protected void cleanupBands(ArrayList<WirelessBand> bands)
	{
		if (bands == null)
			return;
		for (WirelessBand band : bands)
			band.shutdown();
		bands.clear();
	}

	public void setWirelessBandManagerListener(WirelessBandManagerListener listener)
	{
		managerListener = listener;
	}

	public void setDispatchQueue(ExecutorLoggingService queue)
	{
		mUserDispatchQueue = queue;
	}

	public WirelessAPICapabilities getCapabilities()
	{
		return capabilities;
	}

	/**
	 * Starts a scan; returns whether scanning is active. Without a platform there is nothing to
	 * scan with.
	 */
	public boolean scanForWirelessBands()
	{
		return false;
	}

	public void stopScanningForWirelessBands()
	{
	}

	/**
	 * The bands this manager already knows (pending, connected or parked) whose address is in
	 * the list.
	 */
	public ArrayList<WirelessBand> retrieveWirelessBandsMatchingAddresses(ArrayList<String> deviceAddresses)
	{
		ArrayList<WirelessBand> found = new ArrayList<WirelessBand>();
		ArrayList<WirelessBand> known = new ArrayList<WirelessBand>();
		known.addAll(mPendingConnectBands);
		known.addAll(mConnectedBands);
		known.addAll(mParkedBands);
		for (WirelessBand band : known)
		{
			// Bands are matched by getUUID against the given strings, and found.contains keeps a
			// band that sits in two lists from appearing twice. Results come in list order:
			// pending, then connected, then parked.
			if (deviceAddresses.contains(band.getUUID()) && !found.contains(band))
				found.add(band);
		}
		return found;
	}

	/**
	 * Puts the band on the pending list and starts the platform connection.
	 */
	public void connectToWirelessBand(WirelessBand band)
	{
		// A band already pending or connected is ignored, but a parked band can be connected
		// again.
		if (mPendingConnectBands.contains(band) || mConnectedBands.contains(band))
		{
			log.debug("Band " + band.getUUID() + " is already connecting or connected");
			return;
		}
		// The band is added to the pending list before connectDevice runs, so the platform code
		// finds it there.
		mPendingConnectBands.add(band);
		band.state = WirelessBandState.PENDING_CONNECT;
		connectDevice(band);
	}

	/**
	 * Starts the platform connection. Without a platform the attempt fails at once.
	 */
	protected void connectDevice(WirelessBand band)
	{
		// Without a platform, the band leaves the pending list and bandConnectionFailed is called
		// before connectToWirelessBand returns.
		mPendingConnectBands.remove(band);
		band.bandConnectionFailed();
	}

	/**
	 * Marks the band as waiting for its disconnect and drops it from the pending list.
	 */
	protected void cancelDeviceConnection(WirelessBand band)
	{
		// The contains check keeps the list free of duplicates, so a second cancel for the same
		// band adds nothing.
		if (!bandsPendingDisconnect.contains(band))
			bandsPendingDisconnect.add(band);
		mPendingConnectBands.remove(band);
	}

	/**
	 * Tells the listener that the state changed, on the dispatch queue, or on the central
	 * executor when no queue is set.
	 */
	protected void notifyState(WirelessBandManagerState newState)
	{
		log.info("Wireless band manager state: " + newState);
		// Copied to a local so that the queued task keeps a listener even if shutdown() nulls the
		// field before the task runs.
		final WirelessBandManagerListener listener = managerListener;
		if (listener == null)
			return;
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				// The listener gets the manager and must read getState(); newState itself is only
				// logged.
				listener.wirelessManagerDidUpdateState(WirelessBandManager.this);
			}
		};
		if (mUserDispatchQueue != null)
			mUserDispatchQueue.submit(task);
		else
			ExecutorLoggingService.getCentralExecutor().submit(task);
	}
}
