/*
 * Activity coaching manager with an activity data factory. Builds the user profile from the stored
 * user config, scaling the birth date by 1000 as a long so the product cannot overflow int.
 */
package com.telnonex.coach.stats;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABUserProfile;
import com.telnonex.coach.FPUserProfile;

public class FPActivityCoachingManager extends FPAActivityCoachingManager {

    public FPActivityCoachingManager(String statsFilename) {
        super(new FPActivityDataFactory(), statsFilename);
    }
    
    @Override
    protected FPUserProfile getUserProfile() {
        ABUserProfile profile = ABDatabase.database().userConfig().user();
        return new FPUserProfile(profile.weightKg(), profile.heightMeters(), profile.birthDate() * 1000L, profile.isFemale());
    }

}
