/*
 * Adapts a stored Profile to ABUserProfile by reading and writing straight through to the wrapped
 * record, converting height between metres and the record's centimetres. Because the setters
 * change that record in place, asUserStoreObject returns it with all edits applied.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABUserProfile;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.Profile;

public class ABUserProfileImpl implements ABUserProfile {
	private final Profile _rec;
	
	public ABUserProfileImpl(Profile rec) { _rec = rec; }

	/**
	 * The record holds centimetres, so 175 cm reads as 1.75 m and setHeightMeters(1.8) stores
	 * 180.0.
	 */
	@Override public double 	heightMeters() { return _rec.heightCm() / 100.0; }
	@Override public int 	birthDate() { return _rec.birthTime(); }
	@Override public double 	weightKg() { return _rec.weightKg(); }
	@Override public boolean isFemale() { return _rec.isFemale(); }
	@Override public void 	setHeightMeters(double meters) { _rec.setHeightCm(100.0 * meters); }
	@Override public void 	setBirthDate(int date) { _rec.setBirthTime(date); }
	@Override public void 	setWeightKg(double kg) { _rec.setWeightKg(kg); }
	@Override public void 	setIsFemale(boolean isFemale) { _rec.setIsFemale(isFemale); }

	/**
	 * Reports the store-wide generatorsCalDirty check, not any state of this profile.
	 */
	@Override public boolean needsSync() {
		ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
		DataAccessManager dam = new DataAccessManager(asi);
		return dam.generatorsCalDirty();
	}

	
	public Profile	asUserStoreObject()			{ return _rec; }
}
