/*
 * Keeps one shared instance that, when the modem channel is implemented, creates that channel and
 * loads a band detector by reflection, registering itself as the detector's listener. The
 * detector's callbacks keep a queue of connected connection types. A disconnect of the band at the
 * head of that queue, or a "may be connected" notice that carries a band, is passed on to the
 * single outer listener given to setBandDetectorListener. Callers get the modem channel from
 * getActiveChannel only while the detector reports a connected band, and hand it back through
 * returnChannel, which closes it.
 */
package com.telnonex.bandito;

import com.telnonex.band.BandDetector;
import com.telnonex.band.BandDetectorListener;
import com.telnonex.band.ConnectionType;
import com.telnonex.band.DetailedBandDetectorListener;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ABChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ChannelSelector implements DetailedBandDetectorListener {

	private static final Logger log = Logger.getLogger(ChannelSelector.class);

	/**
	 * Created on the first call to getChannelSelector and reused after that.
	 */
	private static ChannelSelector factory;
	private BandDetectorListener bandListener;
	private BandDetector modemDetector;
	private BandDetector bluetoothDetector;
	private BandDetector usbDetector;
	private ABChannel bluetoothChannel;
	private ABChannel modemChannel;
	private ABChannel usbChannel;

	/**
	 * Connection types in arrival order; a non-empty queue is what counts as "some band
	 * connected". It is changed only inside the synchronized callbacks.
	 */
	private final ArrayList<ConnectionType> bandQueue = new ArrayList<ConnectionType>();

	/** Singleton */
	private ChannelSelector() {
		// When the modem channel is not implemented, modemDetector stays null and there is no
		// automatic band detection.
		if (ABModemChannel.isImplemented()) {

			modemChannel = new ABModemChannel(Modem.sharedModem());

			// the auto band detector is loaded by reflection
			try {
				Class autoBandClass = Class.forName("com.telnonex.modem.AutoBandDetector");
				Method m = autoBandClass.getMethod("getAutoBandDetector");
				// getAutoBandDetector is static, so invoke takes null as its target; a null result
				// throws NullPointerException on the next line, which is caught, and modemDetector
				// is left null.
				modemDetector = (BandDetector) m.invoke(null);
				modemDetector.setBandDetectorListener(this);
			} catch (ClassNotFoundException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NullPointerException e) {
			}

		}

	}

	public static ChannelSelector getChannelSelector() {
		if (factory == null)
			factory = new ChannelSelector();
		return factory;
	}

	public void setBandDetectorListener(BandDetectorListener bdl) {
		bandListener = bdl;
	}

	public void enableAutoBandDetection(boolean detect) {
		// Without a detector there is nothing to switch, so the call does nothing.
		if (modemDetector == null) {
			return;
		}
		if (detect == true) {
			modemDetector.enable();
		} else {
			modemDetector.disable();
		}
	}

	public boolean isAnyBandConnected() {
		// The returned value is not used; the result below depends only on the queue size.
		if (modemDetector != null)
			modemDetector.isBandConnected();

		// any connected band is listed in the bandQueue
		log.debug("isAnyBandConnected, numBands: " + bandQueue.size());
		if (bandQueue.size() == 0)
			return false;
		else
			return true;

	}

	public BandDetector getActiveBandDetector() {
		return modemDetector;
	}

	public ABChannel getActiveChannel() {
		// Returns null when there is no detector or the detector reports no connected band.
		return modemDetector != null && modemDetector.isBandConnected() ? modemChannel : null;
	}

	public void returnChannel(ABChannel finishedChannel) {
		// A null argument throws NullPointerException here.
		finishedChannel.close();
	}

	@Override
	public void bandMayBeConnected() {
	}

	@Override
	public void bandMayBeConnected(ConnectionType band) {
		// The band itself is not passed on; the outer listener only learns that some band may be
		// connected.
		if (band != null && bandListener != null) {
			log.debug("everything good in bandMayBeConnected");
			bandListener.bandMayBeConnected();
		}
	}

	@Override
	public void bandIsDisconnected() {
	}

	@Override
	public synchronized void bandIsDisconnected(ConnectionType band) {
		boolean needNotification = false;

		// Example: with queue [AUDIO_MODEM, X, AUDIO_MODEM], disconnecting AUDIO_MODEM notifies
		// the listener and leaves [X]; disconnecting X instead removes X without a notification,
		// because AUDIO_MODEM is at the head.
		if (band != null && bandQueue.size() != 0) {
			// check whether the band was at the front of the queue
			needNotification = band.equals(bandQueue.get(0));

			// remove all instances of the band
			while (bandQueue.remove(band))
				;
		}

		if (needNotification && bandListener != null)
			bandListener.bandIsDisconnected();
	}

	@Override
	public synchronized void addBandList(List<ConnectionType> list) {

		// Example: with queue [AUDIO_MODEM, X] and list [AUDIO_MODEM], the result is [X,
		// AUDIO_MODEM], so AUDIO_MODEM moves to the end and appears at most once, while other
		// types may repeat.
		for (ConnectionType ct : list) {
			// for AUDIO_MODEM, remove all bands of the same type from
			// the queue before adding it again
			if (ct == ConnectionType.AUDIO_MODEM) {
				while (bandQueue.remove(ct))
					;
			}

			bandQueue.add(ct);
		}
	}

}
