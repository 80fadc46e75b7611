/*
 * Concrete sleep tips that read age, gender, height and weight from the band database's user
 * profile for filtering.
 */
package com.telnonex.coach.tips;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABUserProfile;
import com.telnonex.coach.FPUserProfile;

public class FPSleepTips extends FPAbstractSleepTips {
	
	public FPSleepTips(String tipsFilename) {
		super(tipsFilename);
	}

	@Override
	protected FPUserProfile getUserProfile() {
		ABUserProfile profile = ABDatabase.database().userConfig().user();
		return new FPUserProfile(profile.weightKg(), profile.heightMeters(), 1000L * profile.birthDate(), profile.isFemale());
	}
}
