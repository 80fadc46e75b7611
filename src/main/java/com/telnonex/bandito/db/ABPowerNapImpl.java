/*
 * Wraps a stored nap-settings record and passes duration reads and writes straight through to it.
 * needsSync ignores the wrapped record and asks a new data-access manager over the shared activity
 * store whether any generator's nap settings are dirty.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABPowerNap;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.Nap;

public class ABPowerNapImpl implements ABPowerNap {

	private final Nap _rec;

	public ABPowerNapImpl(Nap rec) {
		_rec = rec;
	}

	public boolean useMXCalculatedOptimalDuration() {
		return _rec.useCalculatedDuration();
	}
	public int defaultDurationSecs() {
		return _rec.defaultDurationSecs();
	}
	public int maxDurationSecs() {
		return _rec.maxDurationSecs();
	}
	public int mxCalculatedDurationSecs() {
		return _rec.calculatedDurationSecs();
	}

	/**
	 * The setters change only the in-memory record; nothing in this class writes it back to the
	 * store.
	 */
	public void setUseMXCalculatedOptimalDuration(boolean useCalculated) {
		_rec.setUseCalculatedDuration(useCalculated);
	}
	public void setDefaultDurationSecs(int secs) {
		_rec.setDefaultDurationSecs(secs);
	}
	public void setMaxDurationSecs(int secs) {
		_rec.setMaxDurationSecs(secs);
	}

	@Override
	public boolean needsSync() {
		ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
		DataAccessManager dam = new DataAccessManager(asi);
		return dam.generatorsNapDirty();
	}

	public Nap asUserStoreObject() {
		return _rec;
	}
}
