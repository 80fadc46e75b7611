package com.valvator.applications.chronometer;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABSynchronizer;

import java.util.ArrayList;

public class CentralListener implements ABBandEventListener {

	/**
	 * The one instance that gets registered with ABSynchronizer in init.
	 */
	private static CentralListener singleton = new CentralListener();
	/**
	 * Not volatile, so a change made on one thread may not be seen straight away by another.
	 */
	private static boolean muted;
	
	/**
	 * Developers can register many classes to receive Band events.
	 */
	private static ArrayList<ABBandEventListener> listeners = new ArrayList<ABBandEventListener>();

	/**
	 * Dispatch band events to all registered listeners, then process them
	 * here.
	 * 
	 * For listeners, use {@link #addBandEventListener} and
	 *                {@link #removeBandEventListener}.
	 * 
	 * @param bandEvent
	 *            event
	 */
	@Override
	public void bandEvent(ABBandEvent bandEvent) {
		if (!muted) {
			// Callbacks run while the lock is held, so a listener that adds or removes listeners
			// on another thread blocks until dispatch ends.
			synchronized (listeners) {
				for (ABBandEventListener l : listeners) {
					l.bandEvent(bandEvent);
				}
			}
			// Registered listeners always see an event before the app state is updated for it.
			processBandEvent(bandEvent);
		}
	}

	/**
	 * Developers can register many classes to receive band events.
	 * 
	 * @param l
	 *            listener
	 */
	public static void addBandEventListener(ABBandEventListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	/**
	 * @param l
	 *            listener
	 */
	public static void removeBandEventListener(ABBandEventListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Setup the central listener on the ABSynchronizer singleton.
	 */
	public static void init() {
		ABSynchronizer abs = ABSynchronizer.getSynchronizer();
		abs.setBandEventListener(singleton);
	}

	/**
	 * Stop dispatching events.
	 */
	public static void mute() {
		muted = true;
	}

	/**
	 * Begin/resume dispatching events.
	 */
	public static void unmute() {
		muted = false;
	}

	// Update application state for band events
	private void processBandEvent(ABBandEvent be) {

		switch (be.event) {
		case SYNC_DISABLED:
			ChronometerApplication.getApplication().enableSyncOnAllBands();
			break;

		case CONNECTED:
		case DISCONNECTED:
		  // this needs to get updated ASAP
		  FirmwareUpdate.updateFirmwareStatus(be);
		  // and then deal with everything
		  ChronometerApplication.getApplication().enableSyncOnAllBands();
		  break;

		case SYNC_END_OK:
		  Settings.haveSyncedToday();
		  break;

		case FIRMWARE_DOWNLOAD_PROGRESS:
		case FIRMWARE_DOWNLOAD_COMPLETE: // Ready!
		case FIRMWARE_DOWNLOAD_FAIL: // Not Ready!
		case FIRMWARE_UPDATE_REQUIRED: // Not Ready!
			FirmwareUpdate.updateFirmwareStatus(be);
			break;

		default:
			break;
		}

	}
}
