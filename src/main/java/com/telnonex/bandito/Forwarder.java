/*
 * A shared instance receives wireless band manager callbacks and sends them on through executors.
 * State updates go to one static state listener on its state queue. Discovered and retrieved band
 * lists go to every subscriber registered with add, each on the executor that subscriber supplied:
 * discovery uses submitAndBlock and retrieval uses submit. destroy shuts down the forwarder's own
 * queue and clears every static reference, so the next getForwarder call builds a fresh instance.
 */
package com.telnonex.bandito;

import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerListener;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;

/**
 * Forwards WirelessBandManagerListener callbacks to the subscribed clients.
 */
class Forwarder implements WirelessBandManagerListener {

	private static final Logger log = Logger.getLogger(Forwarder.class);
	private static Forwarder forwarder;
	/**
	 * Package-visible and not assigned in this class; state updates are dropped while it is null.
	 */
	static WirelessBandManagerListener mainListener;
	static WirelessBandManagerListener stateListener;
	static ExecutorLoggingService mainQueue;
	static ExecutorLoggingService stateQueue;
	static ExecutorLoggingService forwarderQueue;
	/**
	 * Maps each subscriber to the executor its callbacks run on, so adding the same listener again
	 * keeps only the latest executor. All changes are made while holding the map's own lock.
	 */
	private HashMap<WirelessBandManagerListener, ExecutorLoggingService> subscriberMap = new HashMap<WirelessBandManagerListener, ExecutorLoggingService>();

	static Forwarder getForwarder() {
		if (forwarder == null) {
			forwarder = new Forwarder();
			// The queue is created only together with a new instance, and destroy shuts it down.
			forwarderQueue = new ExecutorLoggingService(
					Executors.newSingleThreadExecutor());
		}
		return forwarder;
	}

	void destroy() {
		mainListener = null;
		stateListener = null;
		mainQueue = null;
		stateQueue = null;
		forwarderQueue.shutdownNow();
		forwarderQueue = null;
		// Clearing the instance together with the queue lets getForwarder rebuild both on its next
		// call.
		forwarder = null;
		subscriberMap.clear();
		subscriberMap = null;
	}

	void add(WirelessBandManagerListener wbml, ExecutorLoggingService q) {
		synchronized (subscriberMap) {
			subscriberMap.put(wbml, q);
		}
	}

	void remove(WirelessBandManagerListener wbml, ExecutorLoggingService q) {
		// Takes the same lock as add, so the snapshots taken during dispatch never see a
		// half-updated map.
		synchronized (subscriberMap) {
			subscriberMap.remove(wbml);
		}
	}

	@Override
	public void wirelessManagerDidUpdateState(final WirelessBandManager manager) {
		if (stateListener != null) {
			stateQueue.submit(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the task, because the listener can be cleared, for
					// example by destroy, between submit and run.
					if (stateListener != null) {
						stateListener.wirelessManagerDidUpdateState(manager);
					}
				}
			});
		}
	}

	@Override
	public void discoveredWirelessBands(final ArrayList<WirelessBand> bands) {

		HashSet<WirelessBandManagerListener> subscriberCopy = new HashSet<WirelessBandManagerListener>();

		// we don't want this hashset to be edited while iterating over it.
		// create a fixed copy for this set of callbacks.
		synchronized (subscriberMap) {
			subscriberCopy.addAll(subscriberMap.keySet());
		}

		if (subscriberCopy.size() != 0) {
			for (WirelessBandManagerListener wbml : subscriberCopy) {
				final WirelessBandManagerListener fixedListener = wbml;
				// This lookup happens outside the lock, so a subscriber removed after the snapshot
				// gives null here and is skipped.
				ExecutorLoggingService executor = subscriberMap.get(wbml);
				if (executor != null) {
					// Subscribers are handled in HashSet iteration order, which is unspecified,
					// with one submitAndBlock call for each.
					executor.submitAndBlock(new Runnable() {
						@Override
						public void run() {
							if (fixedListener != null) {
								fixedListener.discoveredWirelessBands(bands);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void retrievedWirelessBands(final ArrayList<WirelessBand> bands) {

		HashSet<WirelessBandManagerListener> subscriberCopy = new HashSet<WirelessBandManagerListener>();

		// fixed copy of the subscribers for this set of callbacks
		synchronized (subscriberMap) {
			subscriberCopy.addAll(subscriberMap.keySet());
		}

		if (subscriberCopy.size() != 0) {
			for (WirelessBandManagerListener wbml : subscriberCopy) {
				final WirelessBandManagerListener fixedListener = wbml;
				// Same snapshot-then-lookup pattern as discovery; a subscriber removed after the
				// copy is skipped.
				ExecutorLoggingService executor = subscriberMap.get(wbml);
				if (executor != null) {
					// Uses submit rather than submitAndBlock, so the task is queued on each
					// subscriber's executor in turn.
					executor.submit(new Runnable() {
						@Override
						public void run() {
							if (fixedListener != null) {
								fixedListener.retrievedWirelessBands(bands);
							}
						}
					});
				}
			}
		}
	}

}
