/*
 * Sleep coaching manager built on an FPSleepDataFactory and a stats file, with the user profile
 * read from the band database.
 */
package com.telnonex.coach.stats;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABUserProfile;
import com.telnonex.coach.FPUserProfile;

public class FPSleepCoachingManager extends FPASleepCoachingManager {

	public FPSleepCoachingManager(String statsFilename) {
		super(new FPSleepDataFactory(),statsFilename);
	}

	@Override
	protected FPUserProfile getUserProfile() {
		ABUserProfile profile = ABDatabase.database().userConfig().user();
		// Birth date is scaled by 1000 as a long so the product cannot overflow an int.
		return new FPUserProfile(profile.weightKg(), profile.heightMeters(), 1000L * profile.birthDate(), profile.isFemale());
	}

}
